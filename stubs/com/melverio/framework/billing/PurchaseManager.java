// Stands in for the in-app billing library: records each purchase confirmation sent back to the store.
package com.melverio.framework.billing;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {

	private static final PurchaseManager _instance = new PurchaseManager();

	public final List<String[]> confirmations = new ArrayList<String[]>();

	public static PurchaseManager instance() {
		return _instance;
	}

	public void confirmPurchaseOnline(String sid, String orderId) {
		synchronized (confirmations) {
			confirmations.add(new String[] { sid, orderId });
		}
	}
}
