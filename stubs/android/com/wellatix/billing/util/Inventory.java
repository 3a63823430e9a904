// Stand-in for the in-app billing helper class Inventory: the products the user owns. The
// stand-in IabHelper has no billing service behind it, so its inventory never holds a purchase.
package com.wellatix.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	Inventory() {
	}

	/** The purchase of sku: always null, nothing is owned. */
	public Purchase getPurchase(String sku) {
		return null;
	}

	/** The owned products: always an empty list. */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>();
	}
}
