/*
 * A privileged action that disconnects the card held in SmartCard.card without resetting it and
 * clears that field; it returns Boolean true on success, else null.
 */
package com.welnotix.jsmartcardexplorer;

import java.security.PrivilegedAction;

/**
 * 中斷 SmartCard 所連線的卡片 disconnect the card
 */
public class DisConnectCardPrivilegedAction implements PrivilegedAction {

	public Object run() {
		Object ret = null;
		try {
			if (SmartCard.card != null) {
				SmartCard.card.disconnect(false);
				SmartCard.card = null;
				ret = new Boolean(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
