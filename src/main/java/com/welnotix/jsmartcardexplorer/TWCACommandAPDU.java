/*
 * Builds the raw bytes of a command APDU: the four header bytes, then Lc and the data only when
 * length is above zero, then one Le byte only when le is zero or more. The constructors without le
 * leave Le out, and getBytes returns a copy. For example, (0x00, 0xB2, 0x02, 0x00, no data, le 0)
 * gives 00 B2 02 00 00.
 */
package com.welnotix.jsmartcardexplorer;

import java.io.ByteArrayOutputStream;

/**
 * TWCA 卡片指令 APDU: CLA INS P1 P2 [Lc data] [Le]
 * Le 一律以一個位元組寫出, Le 00 代表最多 256 位元組
 */
public class TWCACommandAPDU {

	private byte[] apdu;

	public TWCACommandAPDU(int cla, int ins, int p1, int p2) {
		this(cla, ins, p1, p2, null, 0, 0, -1);
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
		this(cla, ins, p1, p2, data, 0, data.length, -1);
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data,
			int offset, int length) {
		this(cla, ins, p1, p2, data, offset, length, -1);
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data,
			int offset, int length, int le) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(cla);
		baos.write(ins);
		baos.write(p1);
		baos.write(p2);
		// Lc 與資料只在有資料時寫出
		if (length > 0) {
			baos.write(length);
			baos.write(data, offset, length);
		}
		if (le >= 0)
			baos.write(le);
		apdu = baos.toByteArray();
	}

	public byte[] getBytes() {
		return apdu.clone();
	}
}
