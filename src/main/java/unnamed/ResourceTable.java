package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Named values: ints, or flags kept as "true"/"false". The block that load reads is a short
 * count, then per key a short length, the name's bytes and a type byte (0 = int, else flag);
 * every value starts at 0 or false.
 */
public final class ResourceTable {
	private Hashtable values = new Hashtable();
	private Hashtable types = new Hashtable();

	public final void load(DataInputStream in) {
		try {
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				byte[] name = new byte[in.readShort()];
				in.readFully(name);
				String key = new String(name);
				byte type = in.readByte();
				types.put(key, new Byte(type));
				values.put(key, type == 0 ? "0" : "false");
			}
		} catch (IOException e) {
			System.out.println("ResourceTable.load: " + e);
		}
	}

	/** The value as text, or null for an unknown key. */
	public final String getValue(String key) {
		return (String) values.get(key);
	}

	public final int getInt(String key) {
		return Integer.parseInt(getValue(key));
	}

	/** The key's type: 0 for an int. */
	public final int getType(String key) {
		Byte type = (Byte) types.get(key);
		return type == null ? 0 : type.byteValue();
	}

	public final void setValue(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	public final void setValue(String key, boolean value) {
		values.put(key, String.valueOf(value));
	}
}
