// Stand-in for the in-app billing helper class IabHelper (Google Play billing v3). There is no
// billing service behind it: setup succeeds, the inventory is empty, and every purchase flow
// ends with "item unavailable", so nothing is ever bought. Answers come on the main looper, as
// the real helper's do; one asynchronous operation at a time, as with the real helper.
package com.wellatix.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	private final Context mContext;
	private final String mPublicKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone;
	private boolean mDisposed;
	private boolean mAsyncInProgress;
	private String mAsyncOperation = "";

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDisposed) {
					return;
				}
				mSetupDone = true;
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				if (mDisposed || listener == null) {
					return;
				}
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	/** No product can be bought here: the listener gets "item unavailable" and no purchase. */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				if (mDisposed || listener == null) {
					return;
				}
				listener.onIabPurchaseFinished(
						new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
			}
		});
	}

	/** No purchase screen is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Pending answers are dropped. */
	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
		mHandler.removeCallbacksAndMessages(null);
	}

	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}
}
