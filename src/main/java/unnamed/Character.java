package unnamed;

/**
 * One item of the item tables in /s.bin: a row of shorts holding type (0 to 4), index within the
 * type, buy price, sell price, and the HP, MP, attack, defence, crit and dodge it gives. -1 means
 * none.
 */
public class Character {
	private short[] row;

	public Character(short[] row) {
		this.row = row;
	}

	public Character(Character other) {
		this.row = other.row;
	}

	public final int getType() {
		return row[0];
	}

	public final int getIndex() {
		return row[1];
	}

	public final int getPrice() {
		return row[2];
	}

	public final int getSellPrice() {
		return row[3];
	}

	public final short getHpBonus() {
		return row[4];
	}

	public final short getMpBonus() {
		return row[5];
	}

	public final short getAtkBonus() {
		return row[6];
	}

	public final short getDefBonus() {
		return row[7];
	}

	public final short getCritBonus() {
		return row[8];
	}

	public final short getDodgeBonus() {
		return row[9];
	}
}
