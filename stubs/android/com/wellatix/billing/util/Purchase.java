// Stand-in for the in-app billing helper class Purchase: an order of one product with its
// developer payload. The stand-in IabHelper makes none (nothing is ever bought).
package com.wellatix.billing.util;

public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase{sku=" + mSku + "}";
	}
}
