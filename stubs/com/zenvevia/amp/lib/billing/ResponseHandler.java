// Stand-in for the ResponseHandler of Google's Android Market in-app billing v2 sample, whose service is shut down.
// Hands BillingService's answers to the registered PurchaseObserver. There is no purchase-state path: nothing is ever bought.
package com.zenvevia.amp.lib.billing;

import android.util.Log;

public class ResponseHandler {
	private static final String TAG = "ResponseHandler";
	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	private static synchronized PurchaseObserver observer() {
		if (sObserver == null)
			Log.d(TAG, "no purchase observer registered");
		return sObserver;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver o = observer();
		if (o != null)
			o.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported);
				}
			});
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode code) {
		final PurchaseObserver o = observer();
		if (o != null)
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(request, code);
				}
			});
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode code) {
		final PurchaseObserver o = observer();
		if (o != null)
			o.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(request, code);
				}
			});
	}
}
