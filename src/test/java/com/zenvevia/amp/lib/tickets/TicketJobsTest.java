/*
 * Robolectric tests of ticket buying and order lookup against a TicketServer started on port 8071
 * from stubs/tickets/data.json before each test and stopped after it. A buy follows one path: the
 * package list loads, a quantity is picked from a dialog, and the cart shows fee, tax and total.
 * The checkout form is then filled by fillCheckout, and the purchase shows an order with barcode
 * images. Other tests cover a promo code that reprices the list, a declined card that leaves the
 * form in place, and a search for past orders by card digits and phone. The static block makes
 * image content from URL.getContent come back as an InputStream, as it does on Android.
 */
package com.zenvevia.amp.lib.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.MoreTabTest;

import tickets.TicketServer;

/** The ticketing vendor is the stand-in on 127.0.0.1:8071 that AccessoWebServiceURL/AccessoBarCodeURL name. */
public class TicketJobsTest extends MoreTabTest {

	private TicketServer vendor;

	static {
		// as on Android, URL.getContent() hands image content over as its stream (the JDK would decode it for AWT)
		try {
			// The factory can be set only once per JVM, and a second call throws Error, which the
			// catch absorbs. Returning null for non-image types leaves those types to the JDK's
			// default handling.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test class in this JVM
		}
	}

	@Before
	public void vendor() {
		vendor = TicketServer.start(8071, new File("stubs/tickets/data.json"));
	}

	@After
	public void stopVendor() {
		vendor.stop();
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is absent.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, without key events, so text watchers run but key listeners do not.
	 */
	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** The rows of a package list, as "header" or "name price". */
	private static String rows(ListView list) {
		// Each row is built fresh through getView with a null convertView. Header rows have no
		// ticketPrice view and contribute only their name. Every row, the last included, ends in
		// '|', so expected strings end with '|'.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(text(row, R.id.ticketName));
			if (row.findViewById(R.id.ticketPrice) != null)
				sb.append(' ').append(text(row, R.id.ticketPrice));
			sb.append('|');
		}
		return sb.toString();
	}

	private static void pickQuantity(ListView list, int row, int quantity) {
		// performItemClick uses row both as position and as id, with no view, to open the quantity
		// dialog. clickOnItem then picks the dialog entry at index quantity.
		list.performItemClick(null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quantity);
	}

	/**
	 * Spinner positions start at 0, so month 12 selects position 11.
	 */
	private static void fillCheckout(Activity a, int month, String year) {
		type(a, R.id.firstName, "Ann");
		type(a, R.id.lastName, "Lee");
		type(a, R.id.street, "100 W Adams St");
		type(a, R.id.city, "Chicago");
		type(a, R.id.zip, "60603");
		type(a, R.id.phone, "(312) 555-0100");
		type(a, R.id.email, "ann@example.com");
		type(a, R.id.vEmail, "ann@example.com");
		type(a, R.id.cardNumber, "4111 1111 1111 1111");
		type(a, R.id.cvc, "123");
		((Spinner) a.findViewById(R.id.month)).setSelection(month - 1);
		Spinner years = a.findViewById(R.id.year);
		// The loop does not stop at a match. If no entry equals year, the year selection is left
		// as it was, and with repeated labels the last match wins.
		for (int i = 0; i < years.getCount(); i++)
			if (years.getItemAtPosition(i).toString().equals(year))
				years.setSelection(i);
		((CheckBox) a.findViewById(R.id.agree_checkbox)).setChecked(true);
	}

	@Test
	public void buyTicketsFromPackagesToTheOrderWithItsBarCodes() {
		Activity buy = openMoreItem("Buy Tickets");
		ListView list = buy.findViewById(R.id.buy_list);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals("Festival Passes|One-Day Pass $25.00|Weekend Pass $40.00|Museum|Museum Entry $12.00|", rows(list));

		// Row 1 is "One-Day Pass $25.00", since row 0 is the "Festival Passes" header.
		pickQuantity(list, 1, 2);
		buy.findViewById(R.id.addCartBtn).performClick();
		// The cart views exist only once the add has been handled, so the test waits for cartTotal
		// before reading it.
		idleUntil(() -> buy.findViewById(R.id.cartTotal) != null);
		assertEquals(1, ((ViewGroup) buy.findViewById(R.id.cartItemizedTotalTable)).getChildCount());
		assertEquals("$3.00", text(buy.findViewById(R.id.cartFeePlaceholder), R.id.cartFeeAmount));
		// Tax and total are looked up from the content root because they sit outside the fee
		// placeholder.
		assertEquals("$5.13", text(buy.findViewById(android.R.id.content), R.id.cartTax));
		assertEquals("$60.13", text(buy.findViewById(android.R.id.content), R.id.cartTotal));

		buy.findViewById(R.id.checkoutBtn).performClick();
		fillCheckout(buy, 12, "2028");
		buy.findViewById(R.id.purchaseBtn).performClick();
		// The order is filled into listHolder asynchronously, so the wait needs both the view and
		// at least one child.
		idleUntil(() -> buy.findViewById(R.id.listHolder) != null && ((ViewGroup) buy.findViewById(R.id.listHolder)).getChildCount() > 0);
		ViewGroup order = buy.findViewById(R.id.listHolder);
		assertTrue(text(order, R.id.tvScroll).startsWith("Order number: 5004"));
		assertEquals(3, order.getChildCount());
		assertEquals("One-Day Pass", text(order.getChildAt(1), R.id.ticketName));
		// A non-null drawable shows the barcode image loaded, the kind of image content that the
		// static handler returns as a stream.
		assertNotNull(((ImageView) order.getChildAt(1).findViewById(R.id.barcode_image)).getDrawable());
	}

	@Test
	public void aPromoCodeChangesTheOfferAndADeclinedCardKeepsTheForm() {
		Activity buy = openMoreItem("Buy Tickets");
		ListView list = buy.findViewById(R.id.buy_list);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		// After "route66" is applied, the expected prices are 90% of the earlier ones, 25.00 × 0.9
		// = 22.50 and 40.00 × 0.9 = 36.00, and a VIP Pass row appears.
		type(buy, R.id.promoCodeET, "route66");
		buy.findViewById(R.id.goBtn).performClick();
		idleUntil(() -> rows(list).contains("VIP Pass"));
		assertTrue(rows(list).startsWith("Festival Passes|One-Day Pass $22.50|Weekend Pass $36.00|VIP Pass $81.00|"));

		// After the reprice, row 3 is the VIP Pass.
		pickQuantity(list, 3, 1);
		buy.findViewById(R.id.addCartBtn).performClick();
		idleUntil(() -> buy.findViewById(R.id.checkoutBtn) != null);
		buy.findViewById(R.id.checkoutBtn).performClick();
		fillCheckout(buy, 1, "2026");
		buy.findViewById(R.id.purchaseBtn).performClick();
		// The decline comes back asynchronously as a dialog. String.valueOf keeps a dialog with no
		// message from throwing before its text is compared.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The card has expired.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The purchase button is still there, so the checkout form stayed on screen and was not
		// replaced by an order view.
		assertNotNull(buy.findViewById(R.id.purchaseBtn));
	}

	@Test
	public void pastOrdersAreFoundByCardAndPhoneAndOpenWithTheirTickets() {
		Activity search = openMoreItem("Find My Order");
		type(search, R.id.cardDigsET, "1111");
		type(search, R.id.phoneNumET, "312-555-0100");
		search.findViewById(R.id.searchBtn).performClick();
		idleUntil(() -> search.findViewById(R.id.list) != null);
		ListView orders = search.findViewById(R.id.list);
		// Two orders match, and row 1 holds order 5001.
		assertEquals(2, orders.getAdapter().getCount());
		View oldest = orders.getAdapter().getView(1, null, orders);
		assertEquals("5001", text(oldest, R.id.pastOrderNumTV));

		oldest.findViewById(R.id.cellPastOrder).performClick();
		// Opening a past order fills listHolder asynchronously, just as a purchase does.
		idleUntil(() -> search.findViewById(R.id.listHolder) != null && ((ViewGroup) search.findViewById(R.id.listHolder)).getChildCount() > 0);
		ViewGroup order = search.findViewById(R.id.listHolder);
		assertTrue(text(order, R.id.tvScroll).startsWith("Order number: 5001"));
		assertEquals("One-Day Pass", text(order.getChildAt(2), R.id.ticketName));
	}
}
