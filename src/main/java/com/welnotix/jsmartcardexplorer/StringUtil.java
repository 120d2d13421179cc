package com.welnotix.jsmartcardexplorer;

public class StringUtil {

	/**
	 * 一個位元組轉成兩個大寫16進位字元 byte to hex
	 *
	 * @param b
	 * @return ex: "90"
	 */
	public static String byteToHex(int b) {
		return String.format("%02X", b & 0xff);
	}

	/**
	 * 位元組陣列轉成16進位字串, 以 separator 分隔
	 *
	 * @param data
	 * @param separator
	 * @return
	 */
	public static String byteArrToString(byte[] data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(byteToHex(data[i]));
		}
		return sb.toString();
	}

	/**
	 * 16進位字串轉成整數, null 或空字串回傳 null
	 *
	 * @param hex
	 * @return
	 */
	public static Integer parseHex(String hex) {
		if (hex == null || hex.length() == 0)
			return null;
		return Integer.valueOf(hex, 16);
	}

	/**
	 * 16進位字串轉成位元組陣列
	 *
	 * @param hex
	 * @return
	 */
	public static byte[] stringToByteArr(String hex) {
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}
}
