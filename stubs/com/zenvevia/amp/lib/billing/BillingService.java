// Stand-in for the BillingService of Google's Android Market in-app billing v2 sample (MarketBillingService, shut down).
// Plain billing stand-in that answers unpaid: billing is reported unsupported, a purchase request is refused,
// and restoring transactions completes with no purchases on record.
package com.zenvevia.amp.lib.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BillingService extends Service {
	private static final String TAG = "BillingService";

	public static final class RequestPurchase {
		public final String productId;
		public final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
	}

	public static final class RestoreTransactions {
		RestoreTransactions() {
		}
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** The check is answered at once; the answer (through ResponseHandler) is "not supported". */
	public boolean checkBillingSupported() {
		Log.d(TAG, "Market billing service not available");
		ResponseHandler.checkBillingSupportedResponse(false);
		return true;
	}

	/** Nothing can be bought: the request is not sent and is answered RESULT_BILLING_UNAVAILABLE. */
	public boolean requestPurchase(String productId, String developerPayload) {
		Log.d(TAG, "purchase of " + productId + " refused: billing unavailable");
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload),
				Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return false;
	}

	/** No purchase is on record, so the restore completes (RESULT_OK) without any purchase-state change. */
	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}
}
