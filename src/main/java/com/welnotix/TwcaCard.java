package com.welnotix;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import com.welnotix.jsmartcardexplorer.DisConnectCardPrivilegedAction;
import com.welnotix.jsmartcardexplorer.SmartCard;
import com.welnotix.jsmartcardexplorer.StringUtil;
import com.welnotix.jsmartcardexplorer.TWCACommandAPDU;

import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Wraps one smart-card session: connectCard must succeed before any card command, since every
 * command goes out through the channel held by SC; results are kept in CardSN and b64Rand for the
 * getters.
 */
public class TwcaCard {

	/**
	 * Acts as the privileged connect action and owns the card channel that RunAPDU sends through.
	 */
	private SmartCard SC;
	private DisConnectCardPrivilegedAction disConnectModule;
	/**
	 * Set only by ReadSN after a successful record read; it keeps its last value (or null) when a
	 * read fails.
	 */
	private String CardSN;
	/**
	 * Set only by generateRandom on a 90 00 reply, so GetRand returns null until then.
	 */
	private String b64Rand;

	/**
	 * Cleared at the start of connectCard and disConnectCard and filled from the connect action or
	 * the caught exception on failure.
	 */
	public String ErrorMsg;

	public static final String BAROC = "A000000172950101";
	public static final String BAROC_NEW = "A000000172950001";
	public static final String TWCA1024 = "A000000172950103";
	public static final String TWCA2048 = "A000000172950105";
	public static final String ENTERPRISE = "A000000172950102";
	public TwcaCard() {
		SC = new SmartCard();
		ErrorMsg = "";
		disConnectModule = new DisConnectCardPrivilegedAction();
	}

	public static void main(String[] args) {
		int result = 0;
		TwcaCard TaiCard = new TwcaCard();
		try {
			// The reader name uses the same "[x] " prefix format that listReaders produces.
			result = TaiCard.connectCard("[x] CASTLES EZ100PU 0");
			if (result == 0) {
				result = TaiCard.disConnectCard();
			}
			System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String hexEncode(byte[] data) {
		return new String(Hex.encode(data));
	}

	public static byte[] hexDecode(String data) {
		return Hex.decode(data);
	}

	/**
	 * Wraps Base64 output into lines of the given width, each full line ending in CRLF; a negative
	 * width or one not divisible by 4 gives a single unbroken string, and null or empty input
	 * gives "".
	 */
	public static String base64Encode(byte[] data, int length) {
		String ret = "";
		String crlf = "\r\n";
		byte[] b64 = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (data == null || data.length == 0)
			return ret;

		b64 = Base64.encode(data);

		if (length < 0 || length % 4 > 0) {
			ret = new String(b64);
		} else {
			// With width 80, 61 bytes encode to 84 characters: 80 are written with CRLF, then 4
			// remain and are written without CRLF; 60 bytes give exactly 80 characters, which end
			// with CRLF.
			for (int i = 0; i < b64.length;) {
				if (i + length > b64.length) {
					baos.write(b64, i, b64.length - i);
					break;
				} else {
					baos.write(b64, i, length);
				}
				baos.write(crlf.getBytes(), 0, crlf.length());
				i += length;
			}

			ret = baos.toString();
		}
		return ret;
	}

	/**
	 * Uses 80-character lines.
	 */
	public static String base64Encode(byte[] data) {
		return base64Encode(data, 80);
	}

	/**
	 * Returns null for null or empty input; otherwise strips PEM armour words only when the text
	 * starts with "-----", then removes CR, LF and spaces before decoding.
	 */
	public static byte[] base64Decode(String data) {
		byte[] ret = null;

		if (data == null || data.length() == 0)
			return ret;
		if (data.startsWith("-----")) {
			data = data.replaceAll("BEGIN ", "");
			data = data.replaceAll("END ", "");
			data = data.replaceAll("-----", "");
			data = data.replaceAll("CERTIFICATE", "");
		}
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		data = data.replaceAll(" ", "");

		ret = Base64.decode(data);

		return ret;
	}

	/**
	 * Each entry is the terminal name prefixed by "[x] " when a card is present or "[ ] " when
	 * not.
	 */
	public static String[] listReaders() throws CardException {
		List<CardTerminal> tlist = TerminalFactory.getDefault().terminals()
				.list();
		String[] outList = new String[tlist.size()];
		for (int i = 0; i < tlist.size(); i++)
			outList[i] = (tlist.get(i).isCardPresent() ? "[x] " : "[ ] ")
					+ tlist.get(i).getName();

		return outList;
	}

	/**
	 * Returns 0 on success and ErrorHandle.TWCA_ERROR when the connect action returns null or
	 * throws.
	 */
	public int connectCard(String reader) {
		int rtn = 0;

		try {
			ErrorMsg = "";
			SC.setReader(reader);

			// SC runs as a privileged action; a null result means it failed and left its reason in
			// SC.ErrorMsg.
			Object ret = AccessController.doPrivileged(SC);

			if (ret == null) {
				ErrorMsg = SC.ErrorMsg;
				rtn = ErrorHandle.TWCA_ERROR;
			}

		} catch (Exception e) {
			ErrorMsg = e.getMessage();
			e.printStackTrace();
			rtn = ErrorHandle.TWCA_ERROR; // abort
		}
		return rtn;
	}

	public int disConnectCard() {
		int rtn = 0;

		try {
			ErrorMsg = "";

			// A null result from the disconnect action is treated as failure, but ErrorMsg stays
			// empty in that case.
			Object ret = AccessController.doPrivileged(disConnectModule);

			if (ret == null) {
				rtn = ErrorHandle.TWCA_ERROR; // abort
			}

		} catch (Exception e) {
			ErrorMsg = e.getMessage();
			e.printStackTrace();
			rtn = ErrorHandle.TWCA_ERROR; // abort
		}
		return rtn;
	}

	///////////////// TWCA Card API

	/**
	 * 選擇卡片裡支援的Applet Selects Application on TWCA smart Card
	 *
	 * @param cardType
	 *            Card Type
	 * @return
	 */
	public int selectApplet(String cardType) {
		int rtn = 0;
		// Selects by name (P1 04) with an 8-byte length, matching the 16-hex-digit identifiers
		// declared above.
		ResponseAPDU r = RunAPDU("00", "A4", "04", "00", "08", "00", cardType);

		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());
		if (sw.equals("90 00"))
			System.out.println("select Applet " + cardType + " ok");
		else {
			System.out.println("select Applet " + cardType + " error " + sw);
			rtn = ErrorHandle.TWCA_ERROR;
		}
		return rtn;
	}

	/**
	 * 讀取TWCA卡卡號 Read TWCA Card Serial Number
	 *
	 * @return
	 */
	public int ReadSN() {
		byte[] msg = null;
		int rtn = ErrorHandle.TWCA_ERROR;
		// The serial number is read from file 1001, so the record read is sent only after that
		// select returns 0.
		rtn = selectFile("1001");
		if (rtn == 0) {
			System.out.println("Read Record:");
			ResponseAPDU r = RunAPDU("00", "B2", "02", "04", null, "00", "");
			String sw = StringUtil.byteToHex(r.getSW1()) + " "
					+ StringUtil.byteToHex(r.getSW2());
			if (sw.equals("90 00"))
				msg = r.getData();
			else {
				System.out.println("Read Record error:" + sw);
				rtn = ErrorHandle.TWCA_ERROR;
			}
		}
		// Keeps at most the first 30 bytes, decoded with the platform default charset.
		if (msg != null)
			CardSN = new String(msg, 0, Math.min(msg.length, 30));

		return rtn;
	}

	/**
	 * 取得卡片卡號 GetTWCACardSN
	 *
	 * @return
	 */
	public String GetTWCACardSN() {
		return CardSN;
	}

	/**
	 * 取得亂數 GetRand Get Random number
	 *
	 * @return b64Rand
	 */
	public String GetRand() {
		return b64Rand;
	}

	/**
	 * 驗證實體PIN VerityANPin Verify TWCA smart Card
	 *
	 * @param pin
	 * @return
	 */
	public int VerityANPin(String pin,int cardType) {
		int rtn = 0;
		// The PIN is sent as a fixed 16-byte block: "1234" becomes 31 32 33 34 followed by twelve
		// 0xFF bytes, or twelve 0x20 bytes when cardType is 2.
		byte[] pinByte = new byte[16];
		System.arraycopy(pin.getBytes(), 0, pinByte, 0, pin.length());
		if(cardType!=2)
		  for (int i = pin.length(); i < 16; i++) {
			pinByte[i] = (byte) 0xff;
		 }
		else
		  for (int i = pin.length(); i < 16; i++) {
			pinByte[i] = (byte) 0x20;
		 }
		System.out.println("Verify AN PIN:");
		// P3 "10" is hex for 16, the length of the padded PIN block.
		ResponseAPDU r = RunAPDU("00", "20", "01", "28", "10", "",
				StringUtil.byteArrToString(pinByte, ""));

		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());

		// Three card status words are mapped to distinct ErrorHandle codes; any other non-success
		// status gives TWCA_VERIFYANPIN_ERROR.
		if (sw.equals("90 00"))
			System.out.println("Verify AN PIN success");
		else if (sw.equals("66 02")) {
			System.out
					.println("Verify AN PIN TWCA_USER_PIN_NOT_INITIALIZED "
							+ sw);
			rtn = ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED;
		} else if (sw.equals("66 08")) {
			System.out.println("Verify AN PIN TWCA_USER_PIN_INCORRECT " + sw);
			rtn = ErrorHandle.TWCA_USER_PIN_INCORRECT;
		} else if (sw.equals("66 20")) {
			System.out.println("Verify AN PIN TWCA_USER_PIN_LOCKED " + sw);
			rtn = ErrorHandle.TWCA_USER_PIN_LOCKED;
		} else {
			System.out.println("Verify AN PIN error " + sw);
			rtn = ErrorHandle.TWCA_VERIFYANPIN_ERROR;
		}

		return rtn;

	}

	/**
	 * 選擇TWCA 智慧卡裡檔案 SelectFile select File
	 *
	 * @param cardFile
	 * @return
	 */
	public int selectFile(String cardFile) {
		int rtn = 0;
		System.out.println("select " + cardFile + " :");
		// Selects by file identifier (P1 02) with a 2-byte data field, so cardFile is expected as
		// four hex digits such as "8001".
		ResponseAPDU r = RunAPDU("00", "A4", "02", "00", "02", null, cardFile);
		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());
		if (!sw.equals("90 00")) {
			System.out.println("select 0xc7 error:" + sw);
			rtn = ErrorHandle.TWCA_ERROR;
		}
		return rtn;
	}

	/**
	 * 更新 Pin 碼 updateRecord update Pin Code
	 *
	 * @param data
	 * @return
	 */
	public int updateRecord(String data,int cardType) {
		int rtn = 0;
		String RecN = "01";
		byte[] pinByte = new byte[16];
		// Pads the new value to 16 bytes the same way VerityANPin pads the PIN, and writes it to
		// record 01.
		System.arraycopy(data.getBytes(), 0, pinByte, 0, data.length());
		if(cardType!=2)
		  for (int i = data.length(); i < 16; i++) {
			pinByte[i] = (byte) 0xff;
		 }
		else
		  for (int i = data.length(); i < 16; i++) {
			pinByte[i] = (byte) 0x20;
		  }
		System.out.println("updateRecord:");
		ResponseAPDU r = RunAPDU("00", "D2", RecN, "04", "10", "",
				StringUtil.byteArrToString(pinByte, ""));

		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());

		if (sw.equals("90 00"))
			System.out.println("updateRecord success");
		else {
			System.out.println("updateRecord error " + sw);
			rtn = 0x00002008;
		}

		return rtn;

	}

	/**
	 * 產生亂數 GenerateRandom generate random number
	 *
	 * @return
	 */
	public int generateRandom() {
		int rtn = 0;

		System.out.println("generateRandom:");
		// Sends no data and asks for 8 bytes back; the reply data is stored Base64-encoded in
		// b64Rand.
		ResponseAPDU r = RunAPDU("00", "86", "00", "00", "", "08", "");

		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());

		if (sw.equals("90 00")) {
			this.b64Rand = base64Encode(r.getData());
			System.out.println("updateRecord success rand=" + this.b64Rand);
		} else {
			System.out.println("updateRecord error " + sw);
			rtn = 0x00002008;
		}

		return rtn;
	}

	/**
	 * TERMAUTH
	 *
	 * @param kq
	 * @param pCryptogram
	 * @return
	 */
	public int termAuth(String kq, String pCryptogram) {
		int rtn = 0;

		return rtn;
	}

	/**
	 * 讀取憑證資訊 Read Certificate Information
	 *
	 * @return File Length
	 */
	public int ReadCertInfo() {
		// Returns the certificate size from the info block, 0 when the info read fails after a
		// successful select, or the selectFile error code when the select fails.
		int rtn = 0;
		byte[] certSpace = new byte[2];
		byte[] certSize = new byte[2];
		byte[] notBefore = new byte[8];
		byte[] notAfter = new byte[8];

		rtn = selectFile("8001");
		if (rtn == 0) {
			System.out.println("Read Certificate Object Info:");
			// Le "16" is hex for 22, which covers the last field read below, ending at offset 21.
			ResponseAPDU r = RunAPDU("00", "4C", "00", "00", "", "16", "");

			String sw = StringUtil.byteToHex(r.getSW1()) + " "
					+ StringUtil.byteToHex(r.getSW2());

			if (sw.equals("90 00")) {
				byte[] certInfo = r.getData();
				// Layout of the info block: bytes 0-1 space, 2-3 size, 6-13 start of validity,
				// 14-21 end of validity; bytes 4-5 are not used.
				System.arraycopy(certInfo, 0, certSpace, 0, 2);
				System.arraycopy(certInfo, 2, certSize, 0, 2);
				System.arraycopy(certInfo, 6, notBefore, 0, 8);
				System.arraycopy(certInfo, 14, notAfter, 0, 8);

				System.out.println(Integer.parseInt(
						StringUtil.byteArrToString(certSpace, ""), 16));
				System.out.println(Integer.parseInt(
						StringUtil.byteArrToString(certSize, ""), 16));
				System.out.println(new String(notBefore).toCharArray());
				System.out.println((new String(notAfter)).toCharArray());

				// The two size bytes are turned into hex text and parsed base 16, so 0x04 0xB0
				// gives 1200.
				rtn = Integer.parseInt(StringUtil.byteArrToString(certSize, ""),
						16);

			} else
				System.out.println("Read Certificate Object Info error");
		}

		return rtn;
	}

	/**
	 * 讀取憑證 getCertificate
	 *
	 * @return certificate base64 string
	 */
	public String getCertificate() {
		String rtn = "";
		byte[] certContent = null;
		int certSize = 0;
		int index = 0;
		// The size from ReadCertInfo fixes the buffer length; file 8001 is selected again here
		// before reading.
		certSize = ReadCertInfo();
		if (certSize > 0) {

			certContent = new byte[certSize];
			System.out.println("select EF8001:");
			ResponseAPDU r = RunAPDU("00", "A4", "02", "00", "02", null, "8001");
			String sw = StringUtil.byteToHex(r.getSW1()) + " "
					+ StringUtil.byteToHex(r.getSW2());
			if (!sw.equals("90 00")) {

				System.out.println("select EF8001 error:" + sw);
			} else {
				System.out.println("Read Certificate:");
				// The first read uses P1 00 and later reads use P1 01; each reply asks for up to
				// 0xC9 (201) bytes.
				r = RunAPDU("00", "44", "00", "01", "", "C9", "");
				sw = StringUtil.byteToHex(r.getSW1()) + " "
						+ StringUtil.byteToHex(r.getSW2());
				if (sw.equals("90 00")) {
					byte[] readBuffer = r.getData();
					// The first byte of every reply is a flag and is skipped; only the rest is
					// appended to certContent at index.
					System.arraycopy(readBuffer, 1, certContent, index,
							readBuffer.length - 1);
					index += readBuffer.length - 1;
					// The loop sends at least one continuation read and stops when a reply's flag
					// byte is 0x00 or a status is not 90 00.
					do {
						r = RunAPDU("00", "44", "01", "01", "", "C9", "");
						sw = StringUtil.byteToHex(r.getSW1()) + " "
								+ StringUtil.byteToHex(r.getSW2());
						if (!sw.equals("90 00")) {
							System.out.println("Read Certificate cont error:"
									+ sw);
							break;
						}
						readBuffer = r.getData();
						System.arraycopy(readBuffer, 1, certContent, index,
								readBuffer.length - 1);
						index += readBuffer.length - 1;

					} while (readBuffer[0] != 0x00);

					// The result stays "" when the loop ended on an error status, even if part of
					// the certificate was read.
					if (sw.equals("90 00"))
						rtn = base64Encode(certContent);
				} else
					System.out.println("Read Certificate error:" + sw);
			}
		} else
			System.out.println("cert length error");
		return rtn;
	}

	///////////////////

	/**
	 * Run APDU
	 *
	 * @param Scla
	 * @param Sins
	 * @param Sp1
	 * @param Sp2
	 * @param Sp3
	 * @param Sle
	 * @param Sdata
	 *
	 * @return ResponseAPDU object
	 */

	ResponseAPDU RunAPDU(String Scla, String Sins, String Sp1, String Sp2,
			String Sp3, String Sle, String Sdata) {

		TWCACommandAPDU apdu = null;
		ResponseAPDU Resp = null;

		// Each header field arrives as hex text; later branches test which of P3 and Le came back
		// as null to choose the APDU form.
		Integer cla = StringUtil.parseHex(Scla);
		Integer ins = StringUtil.parseHex(Sins);
		Integer p1 = StringUtil.parseHex(Sp1);
		Integer p2 = StringUtil.parseHex(Sp2);
		Integer p3 = StringUtil.parseHex(Sp3);
		Integer le = StringUtil.parseHex(Sle);
		byte[] data = StringUtil.stringToByteArr(Sdata);

		// Sdata must be non-null here; empty data with no Le gives a header-only command.
		if ((Sdata.length() == 0) && (le == null)) {
			apdu = new TWCACommandAPDU(cla, ins, p1, p2);
		} else if ((p3 == null) && (le == null)) {
			apdu = new TWCACommandAPDU(cla, ins, p1, p2, data);
		} else if (le == null) {
			apdu = new TWCACommandAPDU(cla, ins, p1, p2, data, 0, p3);
		} else {
			// When Le is given without P3, the full data length is used as the data count.
			if (p3 == null)
				p3 = data.length;
			apdu = new TWCACommandAPDU(cla, ins, p1, p2, data, 0, p3, le);
		}

		// The TWCACommandAPDU bytes are wrapped in a standard CommandAPDU so the smartcardio
		// channel can send them.
		CommandAPDU tmp = new CommandAPDU(apdu.getBytes());

		try {
			Resp = this.SC.getChannel().transmit(tmp);

		} catch (CardException ex) {
			System.out.println(ex.getMessage());
			// A transmit failure becomes a made-up 6F 00 response, so callers never get null and
			// read it as a non-success status.
			Resp = new ResponseAPDU(new byte[] { 0x6F, 0x00 }); // 無法與卡片通訊 no answer from the card
		}
		return Resp;
	}

}
