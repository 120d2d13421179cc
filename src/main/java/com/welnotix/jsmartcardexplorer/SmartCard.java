/*
 * A privileged action that connects to the card in the named PC/SC reader using any protocol. It
 * stores the card in the static field that DisConnectCardPrivilegedAction later disconnects, and
 * keeps the card's basic channel for getChannel. Call setReader before run. run returns Boolean
 * true on success, or null with ErrorMsg giving the reason.
 */
package com.welnotix.jsmartcardexplorer;

import java.security.PrivilegedAction;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * 連線讀卡機中的卡片 connect the card in a PC/SC reader
 */
public class SmartCard implements PrivilegedAction {

	// 目前連線的卡片, DisConnectCardPrivilegedAction 以此中斷連線
	static Card card = null;

	private String readerName = null;
	private CardChannel channel = null;

	public String ErrorMsg = "";

	/**
	 * @param reader
	 *            讀卡機名稱, 如 listReaders() 所列 "[x] NAME" 或 "[ ] NAME"
	 */
	public void setReader(String reader) {
		// This strips the four-character list marker, so "[x] Reader 1" becomes "Reader 1"; a name
		// without a marker is kept as given.
		if (reader.startsWith("[x] ") || reader.startsWith("[ ] "))
			reader = reader.substring(4);
		readerName = reader;
	}

	public Object run() {
		Object ret = null;
		try {
			// Cleared first so that the message from an earlier failed run does not remain after a
			// successful one.
			ErrorMsg = "";
			CardTerminal terminal = TerminalFactory.getDefault().terminals()
					.getTerminal(readerName);
			if (terminal == null) {
				ErrorMsg = "找不到讀卡機 : " + readerName;
				return ret;
			}
			card = terminal.connect("*");
			channel = card.getBasicChannel();
			ret = new Boolean(true);
		} catch (Exception e) {
			ErrorMsg = e.getMessage();
			e.printStackTrace();
		}
		return ret;
	}

	public CardChannel getChannel() {
		return channel;
	}
}
