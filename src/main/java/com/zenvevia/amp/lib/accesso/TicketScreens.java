/*
 * Task wraps one blocking service call. A non-cancelable progress dialog opens before load() runs
 * on the worker thread; afterwards the dialog closes, and either show() gets the result or an
 * alert shows the failure text. Every exception from load, checked or runtime, ends as an error,
 * so show() runs only after success. showOrder chains this with fillOrder, which replaces the
 * calling activity's whole layout, so callers set their own screen state for back handling.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.tickets.AccessoResponse;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.AmpTicketsFailureResponseException;
import com.zenvevia.amp.lib.tickets.AmpTicketsUnavailableException;
import com.zenvevia.amp.lib.tickets.BarCodeServices;
import com.zenvevia.amp.lib.tickets.ViewOrderResponse;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Pieces shared by the ticketing screens: a background task with progress and error alert,
 * money formatting and the order view (ticket_order with one cell_barcode per ticket).
 */
final class TicketScreens {

	private static final String TAG = TicketScreens.class.getSimpleName();

	private TicketScreens() {}

	/** Runs load() off the UI thread, then show() on it; failures end in an alert. */
	abstract static class Task<T> extends AsyncTask<Void, Void, T> {
		protected final Activity activity;
		private ProgressDialog dialog;
		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute on the UI
		 * thread; null means success.
		 */
		private AmpTicketsException error;

		Task(Activity activity) {
			this.activity = activity;
		}

		abstract T load() throws AmpTicketsException;

		abstract void show(T result);

		@Override
		protected void onPreExecute() {
			// The last two arguments make the dialog indeterminate and not cancelable, so the user
			// waits for the call to end.
			dialog = ProgressDialog.show(activity, null, activity.getString(R.string.progressdialog_text_loading), true, false);
		}

		@Override
		protected T doInBackground(Void... params) {
			try {
				return load();
			} catch (AmpTicketsException e) {
				error = e;
			} catch (RuntimeException e) {
				// HttpAmpService reports a missing response this way
				error = new AmpTicketsUnavailableException(e.getMessage(), e);
			}
			// Reached only on failure: the result is null, and error tells onPostExecute to alert
			// instead of calling show.
			return null;
		}

		@Override
		protected void onPostExecute(T result) {
			// A finishing activity gets neither show() nor an alert, since both would use its
			// window.
			if (activity.isFinishing())
				return;
			dialog.dismiss();
			if (error == null) {
				show(result);
				return;
			}
			MyLog.d(TAG, "ticketing call failed: " + error);
			// The exception text is the default; a failure response with a non-empty status
			// message replaces it.
			String message = error.getMessage();
			if (error instanceof AmpTicketsFailureResponseException) {
				AccessoResponse response = ((AmpTicketsFailureResponseException) error).getResponse();
				if (response.getStatusMessage() != null && response.getStatusMessage().length() > 0)
					message = response.getStatusMessage();
			}
			AlertService.presentAlert(activity, activity.getString(R.string.dialog_problem_title), message);
		}
	}

	static String money(BigDecimal amount) {
		// Uses the device's default locale, e.g. 12.5 becomes "$12.50" in a US English locale.
		return NumberFormat.getCurrencyInstance().format(amount);
	}

	static void setText(Activity activity, int id, CharSequence text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Loads an order and its bar code, then shows it; header, if not null, is shown above the order. */
	static void showOrder(final Activity activity, final long orderId, final String header) {
		// The Object[] carries two results: the order at index 0, and the bar code drawable or
		// null at index 1.
		new Task<Object[]>(activity) {
			@Override
			Object[] load() throws AmpTicketsException {
				ViewOrderResponse order = AccessoTicketServices.viewOrder(activity, orderId);
				Drawable barcode = null;
				// A failed image fetch does not fail the task; only viewOrder errors reach the
				// alert.
				try {
					barcode = BarCodeServices.getBarCodeImage(activity, orderId);
				} catch (AmpTicketsException e) {
					// the tickets still show their bar code ids
					MyLog.d(TAG, "no bar code image for order " + orderId + ": " + e.getMessage());
				}
				return new Object[] { order, barcode };
			}

			@Override
			void show(Object[] result) {
				fillOrder(activity, (ViewOrderResponse) result[0], (Drawable) result[1], header);
			}
		}.execute();
	}

	private static void fillOrder(Activity activity, ViewOrderResponse order, Drawable barcode, String header) {
		activity.setContentView(R.layout.ticket_order);
		ViewGroup holder = (ViewGroup) activity.findViewById(R.id.listHolder);
		LayoutInflater inflater = activity.getLayoutInflater();

		View top = inflater.inflate(R.layout.textview_scroll, holder, false);
		// The header text holds the order label and id, the date when it is non-empty, the
		// formatted total, then the optional header, one per line.
		StringBuilder sb = new StringBuilder(activity.getString(R.string.order_text)).append(' ').append(order.getOrderId());
		if (order.getDate().length() > 0)
			sb.append('\n').append(order.getDate());
		sb.append('\n').append(money(order.getTotal()));
		if (header != null)
			sb.append('\n').append(header);
		((TextView) top.findViewById(R.id.tvScroll)).setText(sb);
		holder.addView(top);

		// With no tickets, only the no-bar-codes note follows the header text.
		if (order.getTickets().isEmpty()) {
			holder.addView(inflater.inflate(R.layout.textview_nobarcodes, holder, false));
			return;
		}
		boolean first = true;
		for (ViewOrderResponse.Ticket ticket : order.getTickets()) {
			View cell = inflater.inflate(R.layout.cell_barcode, holder, false);
			((TextView) cell.findViewById(R.id.groupName)).setText(ticket.getGroup());
			((TextView) cell.findViewById(R.id.ticketName)).setText(ticket.getName());
			((TextView) cell.findViewById(R.id.barcodeId)).setText(ticket.getBarcode());
			ImageView image = (ImageView) cell.findViewById(R.id.barcode_image);
			// the bar code image is one per order: shown once, on the first ticket
			if (first && barcode != null)
				image.setImageDrawable(barcode);
			else
				image.setVisibility(View.GONE);
			first = false;
			holder.addView(cell);
		}
	}
}
