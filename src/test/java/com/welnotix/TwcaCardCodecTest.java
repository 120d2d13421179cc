/*
 * Checks TwcaCard's static hex and Base64 helpers, ErrorHandle's message lookup and the bytes that
 * TWCACommandAPDU produces. None of these checks opens a reader.
 */
package com.welnotix;

import static org.junit.jupiter.api.Assertions.*;

import com.welnotix.jsmartcardexplorer.TWCACommandAPDU;

import javax.smartcardio.CommandAPDU;

import org.junit.jupiter.api.Test;

/** The encoders, the error messages and the APDU bytes: no card needed. */
class TwcaCardCodecTest {

	@Test
	void hexAndBase64() {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// hexEncode writes lowercase, while hexDecode accepts uppercase.
		assertEquals("00070e", TwcaCard.hexEncode(new byte[] { 0, 7, 14 }));
		assertArrayEquals(new byte[] { 0, 7, 14 }, TwcaCard.hexDecode("00070E"));

		// 100 bytes make 34 groups of 4, which is 136 Base64 characters. By default they are split
		// by CRLF into an 80-character line and a 56-character tail, with no trailing CRLF.
		String lines = TwcaCard.base64Encode(data);
		String[] parts = lines.split("\r\n");
		assertEquals(2, parts.length);
		assertEquals(80, parts[0].length());
		assertEquals(136 - 80, parts[1].length());
		// A width of -1 turns line breaks off.
		assertFalse(TwcaCard.base64Encode(data, -1).contains("\r\n"));
		assertEquals(lines.replace("\r\n", ""), TwcaCard.base64Encode(data, -1));
		assertEquals("", TwcaCard.base64Encode(new byte[0]));
		// 50 bytes make 68 characters; at width 64 that is one 64-character line, a CRLF and 4
		// characters.
		String flat = TwcaCard.base64Encode(new byte[50], -1);
		assertEquals(flat.substring(0, 64) + "\r\n" + flat.substring(64), TwcaCard.base64Encode(new byte[50], 64));
		assertEquals(4, flat.substring(64).length());

		// Decoding skips the BEGIN and END lines and the line breaks. An empty string gives null
		// rather than an empty array.
		String pem = "-----BEGIN CERTIFICATE-----\r\n" + lines + "\r\n-----END CERTIFICATE-----\r\n";
		assertArrayEquals(data, TwcaCard.base64Decode(pem));
		assertArrayEquals(data, TwcaCard.base64Decode(lines));
		assertNull(TwcaCard.base64Decode(""));
	}

	@Test
	void errorMessages() {
		assertEquals("成功(0)", ErrorHandle.getErrorMessage(ErrorHandle.RTN_SUCCESS));
		// A defined code with no text shows only its number in parentheses. An unknown code gets
		// the fallback text.
		assertEquals("(" + 0x2009 + ")", ErrorHandle.getErrorMessage(ErrorHandle.TWCA_USER_PIN_LOCKED));
		assertEquals("錯誤碼未定義(12345)", ErrorHandle.getErrorMessage(12345));
	}

	@Test
	void apduBytesAsRunApduSendsThem() {
		byte[] aid = TwcaCard.hexDecode(TwcaCard.BAROC);
		// With neither data nor Le, the APDU is only the four header bytes.
		CommandAPDU header = new CommandAPDU(new TWCACommandAPDU(0, 0xA4, 2, 0).getBytes());
		assertEquals(4, header.getBytes().length);
		assertEquals(0xA4, header.getINS());

		CommandAPDU lc = new CommandAPDU(new TWCACommandAPDU(0, 0xA4, 2, 0, new byte[] { (byte) 0x80, 1 }, 0, 2).getBytes());
		assertArrayEquals(new byte[] { (byte) 0x80, 1 }, lc.getData());
		assertEquals(0, lc.getNe());

		// An Le of 0 is written as one 0 byte, which CommandAPDU reads as 256 expected bytes.
		CommandAPDU le = new CommandAPDU(new TWCACommandAPDU(0, 0xB2, 2, 4, new byte[0], 0, 0, 0).getBytes());
		assertArrayEquals(new byte[] { 0, (byte) 0xB2, 2, 4, 0 }, le.getBytes());
		assertEquals(256, le.getNe());
		assertEquals(0, le.getNc());

		// 4 header bytes + Lc + 8 AID bytes + Le = 14 bytes.
		CommandAPDU both = new CommandAPDU(new TWCACommandAPDU(0, 0xA4, 4, 0, aid, 0, 8, 0).getBytes());
		assertEquals(14, both.getBytes().length);
		assertArrayEquals(aid, both.getData());
		assertEquals(256, both.getNe());
	}
}
