/*
 * Sells tickets across four layouts swapped inside one activity, with the screen field recording
 * which one is shown so back navigation can step between them. Fields carry state across layouts:
 * merchant and keywords come with the first package load, quantities holds the chosen count per
 * package id, promoCode changes only through Go, and cart holds the last server-priced cart. Each
 * service call runs in a TicketScreens.Task whose show() updates these fields and then switches
 * layout. The flow is package list, checkCart, cart review, checkout form, then purchase, which
 * clears quantities and cart and ends on the order view.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.CheckCartRequest;
import com.zenvevia.amp.lib.tickets.CheckCartResponse;
import com.zenvevia.amp.lib.tickets.GetMerchantDetailsResponse;
import com.zenvevia.amp.lib.tickets.GetMerchantPackageListRequest;
import com.zenvevia.amp.lib.tickets.GetMerchantPackageListResponse.Package;
import com.zenvevia.amp.lib.tickets.PurchaseRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ticket purchase: package list (grouped by merchant keyword, promo code) -> cart review ->
 * checkout form -> purchase -> order with bar codes. Sub-screens are layouts switched in place.
 */
public class BuyTicketsActivity extends AMPActivity {

	/**
	 * Values of screen: back from cart or order goes to packages, and back from checkout goes to
	 * the cart.
	 */
	private static final int SCREEN_PACKAGES = 0, SCREEN_CART = 1, SCREEN_CHECKOUT = 2, SCREEN_ORDER = 3;

	private int screen;
	/**
	 * Gives the title when no Name extra is set, and the contact line under a completed order.
	 */
	private GetMerchantDetailsResponse merchant;
	/**
	 * Stays null until the first load succeeds; load() fetches merchant and keywords only while it
	 * is null, so promo reloads refetch only the packages.
	 */
	private List<String> keywords;
	/** Keyword headers (String) and packages, in list order. */
	private final List<Object> rows = new ArrayList<Object>();
	/**
	 * Holds only positive quantities. LinkedHashMap keeps the order in which packages were chosen,
	 * and fillCart sends items in that order.
	 */
	private final Map<Long, Integer> quantities = new LinkedHashMap<Long, Integer>();
	/**
	 * Trimmed code sent with the package list, cart check and purchase requests.
	 */
	private String promoCode = "";
	/**
	 * Set by checkCart and read by showCart and showCheckout, so both need a successful cart check
	 * first; purchase resets it to null.
	 */
	private CheckCartResponse cart;
	/**
	 * Recreated by each showPackages, because setContentView replaces the ListView it is bound to.
	 */
	private PackageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("Name");
		if (name != null)
			setTitle(name);
		// showPackages must come first, because it creates the adapter that the load's show()
		// notifies.
		showPackages();
		loadPackages();
	}

	@Override
	public void onBackPressed() {
		if (screen == SCREEN_CART || screen == SCREEN_ORDER)
			showPackages();
		else if (screen == SCREEN_CHECKOUT)
			showCart();
		else
			super.onBackPressed();
	}

	private void loadPackages() {
		new TicketScreens.Task<List<Package>>(this) {
			@Override
			List<Package> load() throws AmpTicketsException {
				if (keywords == null) {
					merchant = AccessoTicketServices.getMerchantDetails(activity);
					keywords = AccessoTicketServices.getMerchantKeywords(activity).getKeywords();
				}
				GetMerchantPackageListRequest request = new GetMerchantPackageListRequest();
				request.setPromoCode(promoCode);
				request.setKeywords(keywords);
				return AccessoTicketServices.getMerchantPackageList(activity, request).getPackages();
			}

			@Override
			void show(List<Package> packages) {
				// The merchant name becomes the title only when no Name extra set one and the name
				// is non-empty.
				if (getIntent().getStringExtra("Name") == null && merchant.getName().length() > 0)
					setTitle(merchant.getName());
				rows.clear();
				// Packages matched to a keyword are removed from rest, so unmatched ones go last
				// with no header.
				List<Package> rest = new ArrayList<Package>(packages);
				for (String keyword : keywords) {
					// Example: keywords [A, B] and packages p1 (B), p2 (A), p3 (no keyword) give
					// rows A, p2, B, p1, p3. A keyword with no packages adds no header.
					boolean header = false;
					for (Package p : packages) {
						if (keyword.equals(p.getKeyword())) {
							if (!header)
								rows.add(keyword);
							header = true;
							rows.add(p);
							rest.remove(p);
						}
					}
				}
				rows.addAll(rest);
				// a new promo code may change the offer: drop quantities of packages gone
				List<Long> ids = new ArrayList<Long>();
				for (Package p : packages)
					ids.add(p.getId());
				quantities.keySet().retainAll(ids);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private void showPackages() {
		screen = SCREEN_PACKAGES;
		// The layout is inflated anew each time, so the views below are rebound to the current
		// fields.
		setContentView(R.layout.buy_tickets);
		final EditText promo = (EditText) findViewById(R.id.promoCodeET);
		promo.setText(promoCode);
		findViewById(R.id.goBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only Go applies the typed code; text typed without pressing Go is lost when this
				// layout is left.
				promoCode = promo.getText().toString().trim();
				loadPackages();
			}
		});
		adapter = new PackageAdapter();
		ListView list = (ListView) findViewById(R.id.buy_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// isEnabled is false for header rows, so the ListView does not deliver their taps
				// here and the cast holds.
				askQuantity((Package) rows.get(position));
			}
		});
		findViewById(R.id.addCartBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The server is asked to price the cart only when at least one package has a
				// quantity.
				if (quantities.isEmpty())
					AlertService.presentAlert(BuyTicketsActivity.this, getTitle(), getString(R.string.cart_empty_message));
				else
					checkCart();
			}
		});
	}

	private void askQuantity(final Package p) {
		final String[] choices = getResources().getStringArray(R.array.quantity_array);
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.qty_prompt))
			.setItems(choices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int qty;
					try {
						// A choice text that parses gives its number, e.g. "2" gives 2; a
						// non-numeric choice falls back to its index, so the one at index 0 gives
						// 0.
						qty = Integer.parseInt(choices[which].trim());
					} catch (NumberFormatException e) {
						qty = which;
					}
					// A quantity of 0 or less removes the entry, so quantities never holds zero
					// counts and the empty-cart check works.
					if (qty > 0)
						quantities.put(p.getId(), qty);
					else
						quantities.remove(p.getId());
					// Redraws the rows so the chosen package shows its "price x qty".
					adapter.notifyDataSetChanged();
				}
			}).show();
	}

	private void checkCart() {
		new TicketScreens.Task<CheckCartResponse>(this) {
			@Override
			CheckCartResponse load() throws AmpTicketsException {
				CheckCartRequest request = new CheckCartRequest();
				fillCart(request);
				return AccessoTicketServices.checkCart(activity, request);
			}

			@Override
			void show(CheckCartResponse result) {
				cart = result;
				// buy what the service priced
				quantities.clear();
				// The priced answer replaces the local choices, so purchase sends exactly the
				// packages and counts the service returned.
				for (CheckCartResponse.Item item : cart.getItems())
					quantities.put(item.getPackageId(), item.getQuantity());
				showCart();
			}
		}.execute();
	}

	/**
	 * Used for both cart check and purchase, so both send the same promo code and items;
	 * PurchaseRequest is passed here too, so it is a CheckCartRequest.
	 */
	private void fillCart(CheckCartRequest request) {
		request.setPromoCode(promoCode);
		for (Map.Entry<Long, Integer> e : quantities.entrySet())
			request.addItem(e.getKey(), e.getValue());
	}

	private void showCart() {
		screen = SCREEN_CART;
		// The fresh layout starts with empty containers, so returning from checkout does not add
		// the item and fee rows twice.
		setContentView(R.layout.cart_review);
		ViewGroup table = (ViewGroup) findViewById(R.id.cartItemizedTotalTable);
		for (CheckCartResponse.Item item : cart.getItems()) {
			View row = getLayoutInflater().inflate(R.layout.cell_cart_item, table, false);
			((TextView) row.findViewById(R.id.itemName)).setText(item.getName());
			((TextView) row.findViewById(R.id.itemPrice)).setText(TicketScreens.money(item.getPrice()));
			((TextView) row.findViewById(R.id.itemQty)).setText(String.valueOf(item.getQuantity()));
			table.addView(row);
		}
		ViewGroup fees = (ViewGroup) findViewById(R.id.cartFeePlaceholder);
		for (CheckCartResponse.Fee fee : cart.getFees()) {
			View row = getLayoutInflater().inflate(R.layout.cart_review_fee_row, fees, false);
			((TextView) row.findViewById(R.id.cartFeeLabel)).setText(fee.getLabel());
			((TextView) row.findViewById(R.id.cartFeeAmount)).setText(TicketScreens.money(fee.getAmount()));
			fees.addView(row);
		}
		TicketScreens.setText(this, R.id.cartSubTotal, TicketScreens.money(cart.getSubtotal()));
		TicketScreens.setText(this, R.id.cartTax, TicketScreens.money(cart.getTax()));
		TicketScreens.setText(this, R.id.cartProcFee, TicketScreens.money(cart.getProcessingFee()));
		TicketScreens.setText(this, R.id.cartTotal, TicketScreens.money(cart.getTotal()));
		findViewById(R.id.editBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Quantities are kept, but the package list is not reloaded; the rows still hold
				// the last loaded packages.
				showPackages();
			}
		});
		findViewById(R.id.checkoutBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCheckout();
			}
		});
	}

	private Spinner spinner(int id, int arrayId, int promptId) {
		Spinner s = (Spinner) findViewById(id);
		ArrayAdapter<CharSequence> a = ArrayAdapter.createFromResource(this, arrayId, android.R.layout.simple_spinner_item);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(a);
		// A promptId of 0 means no prompt, as for the country spinner.
		if (promptId != 0)
			s.setPrompt(getString(promptId));
		return s;
	}

	private String text(int id) {
		return ((TextView) findViewById(id)).getText().toString().trim();
	}

	private String pick(Spinner s, int valuesArrayId) {
		// The selected position indexes a parallel values array, so entry i of the shown array
		// maps to entry i of valuesArrayId.
		return getResources().getStringArray(valuesArrayId)[s.getSelectedItemPosition()];
	}

	private static boolean isCountry(String country, String code, String name) {
		// Matches the exact code ignoring case, or a prefix of the lower-cased name, e.g. "United
		// States of America" matches "united states". name must be passed in lower case.
		return country.equalsIgnoreCase(code) || country.toLowerCase().startsWith(name);
	}

	private void showCheckout() {
		screen = SCREEN_CHECKOUT;
		setContentView(R.layout.checkout);
		final Spinner country = spinner(R.id.country, R.array.countries_array, 0);
		final Spinner state = spinner(R.id.state, R.array.states_array, R.string.state_prompt);
		final Spinner provinces = spinner(R.id.provinces_list, R.array.provinces_array, R.string.province_prompt);
		final Spinner cardType = spinner(R.id.card_type, R.array.card_array, R.string.card_prompt);
		final Spinner month = spinner(R.id.month, R.array.month_array, R.string.month_prompt);
		final Spinner year = spinner(R.id.year, R.array.year_array, R.string.year_prompt);
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String c = parent.getItemAtPosition(position).toString();
				// Only one region input stays visible: the state spinner for the US, the province
				// spinner for Canada, otherwise the free-text province row. ca is forced false
				// when us holds.
				boolean us = isCountry(c, "US", "united states") || isCountry(c, "USA", "united states");
				boolean ca = !us && isCountry(c, "CA", "canada");
				findViewById(R.id.state_row).setVisibility(us ? View.VISIBLE : View.GONE);
				findViewById(R.id.province_list_row).setVisibility(ca ? View.VISIBLE : View.GONE);
				findViewById(R.id.province_row).setVisibility(us || ca ? View.GONE : View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		TicketScreens.setText(this, R.id.checkoutSubtotal, TicketScreens.money(cart.getSubtotal()));
		TicketScreens.setText(this, R.id.checkoutTax, TicketScreens.money(cart.getTax()));
		TicketScreens.setText(this, R.id.checkoutProcFee, TicketScreens.money(cart.getProcessingFee()));
		TicketScreens.setText(this, R.id.checkoutTotal, TicketScreens.money(cart.getTotal()));

		findViewById(R.id.purchaseBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] required = { R.id.firstName, R.id.lastName, R.id.street, R.id.city, R.id.zip,
						R.id.phone, R.id.email, R.id.cardNumber, R.id.cvc };
				// The terms checkbox starts the result, and each required field must be non-empty
				// after trimming; MI and cell are optional.
				boolean complete = ((CheckBox) findViewById(R.id.agree_checkbox)).isChecked();
				for (int id : required)
					complete &= text(id).length() > 0;
				if (!complete) {
					AlertService.presentAlert(BuyTicketsActivity.this, getString(R.string.dialog_problem_title), getString(R.string.error_all_fields_required));
					return;
				}
				// Compared after trimming and ignoring case; email is already known to be
				// non-empty, so a blank vEmail fails here.
				if (!text(R.id.email).equalsIgnoreCase(text(R.id.vEmail))) {
					AlertService.presentAlert(BuyTicketsActivity.this, getString(R.string.dialog_problem_title), "The e-mail addresses do not match.");
					return;
				}
				String region;
				// Reads the visibility set by the country listener: the spinners give
				// abbreviations from parallel arrays, otherwise the typed text is used.
				if (findViewById(R.id.state_row).getVisibility() == View.VISIBLE)
					region = pick(state, R.array.states_abbr_array);
				else if (findViewById(R.id.province_list_row).getVisibility() == View.VISIBLE)
					region = pick(provinces, R.array.provinces_abbr_array);
				else
					region = text(R.id.province);
				PurchaseRequest request = new PurchaseRequest();
				fillCart(request);
				request.setName(text(R.id.firstName), text(R.id.MI), text(R.id.lastName));
				// Country, card type and year are sent as the displayed spinner text; month goes
				// through month_nums_array.
				request.setAddress(text(R.id.street), text(R.id.city), region, country.getSelectedItem().toString(), text(R.id.zip));
				request.setContact(text(R.id.phone), text(R.id.cell), text(R.id.email));
				request.setCard(cardType.getSelectedItem().toString(), text(R.id.cardNumber),
						pick(month, R.array.month_nums_array), year.getSelectedItem().toString(), text(R.id.cvc));
				request.setOptIns(((CheckBox) findViewById(R.id.optIn1)).isChecked(), ((CheckBox) findViewById(R.id.optIn2)).isChecked());
				purchase(request);
			}
		});
	}

	private void purchase(final PurchaseRequest request) {
		new TicketScreens.Task<Long>(this) {
			@Override
			Long load() throws AmpTicketsException {
				return AccessoTicketServices.purchase(activity, request).getOrderId();
			}

			@Override
			void show(Long orderId) {
				// Order matters: showPackages resets screen, so SCREEN_ORDER is set after it, and
				// back from the order then returns to packages. Quantities are cleared first, so
				// the rows show no counts.
				quantities.clear();
				cart = null;
				showPackages();
				screen = SCREEN_ORDER;
				// Trimming removes outer blanks left by empty parts, e.g. name "", phone "555",
				// email "" give " 555 " and then "555".
				String contact = merchant.getName() + " " + merchant.getPhone() + " " + merchant.getEmail();
				TicketScreens.showOrder(BuyTicketsActivity.this, orderId, contact.trim());
			}
		}.execute();
	}

	private class PackageAdapter extends BaseAdapter {
		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			// Uses the position as the id, because rows are rebuilt on each reload.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types mean a recycled convertView always has this row's layout: type 0 for
			// headers, type 1 for packages.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position) instanceof String ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return rows.get(position) instanceof Package;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof String) {
				View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.cell_ticket_header, parent, false);
				((TextView) v.findViewById(R.id.ticketName)).setText((String) row);
				return v;
			}
			Package p = (Package) row;
			View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.cell_ticket, parent, false);
			((TextView) v.findViewById(R.id.ticketName)).setText(p.getName());
			((TextView) v.findViewById(R.id.ticketInfo)).setText(p.getDescription());
			Integer qty = quantities.get(p.getId());
			String price = TicketScreens.money(p.getPrice());
			((TextView) v.findViewById(R.id.ticketPrice)).setText(qty == null ? price : price + " x " + qty);
			return v;
		}
	}
}
