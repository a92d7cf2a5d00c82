/*
 * Keeps one int count in record 1 of a named RMS record store and mirrors it in the static
 * payCount. The constructor loads the count from "payRecode" and turns a failed or empty read (-1)
 * into 0. writeCount encodes an int with a DataOutputStream and either overwrites record 1 or adds
 * it when the store is empty. Every RMS or I/O error is printed and swallowed, so callers never
 * see a failure.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PayRecordStore {

	/**
	 * Static and shared by every instance; PaymentCanvas compares it with the channel limit and
	 * pre-increments it before persisting.
	 */
	public static int payCount = 0;

	public PayRecordStore() {
		if ((payCount = readCount("payRecode")) < 0)
			payCount = 0;
	}

	/**
	 * Returns -1 when the store has no records or any exception occurs.
	 */
	private static int readCount(String store) {
		int count = -1;
		try {
			RecordStore rs;
			// Opening with true creates the store if it is missing; a non-empty store is assumed
			// to hold the count in record id 1.
			if ((rs = RecordStore.openRecordStore(store, true)).getNumRecords() > 0) {
				byte[] record = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis;
				count = (dis = new DataInputStream(bais)).readInt();
				dis.close();
				bais.close();
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;
	}

	public static void writeCount(int count, String store) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(count);
			dos.flush();
			byte[] buffer = baos.toByteArray();
			RecordStore rs;
			// An existing record 1 is overwritten in place; an empty store gets its first record
			// added, which readCount later reads as id 1.
			if ((rs = RecordStore.openRecordStore(store, true)).getNumRecords() > 0) {
				rs.setRecord(1, buffer, 0, buffer.length);
			} else {
				rs.addRecord(buffer, 0, buffer.length);
			}
			baos.close();
			dos.close();
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
