/*
 * Keeps the search inputs and the found orders in fields, so each layout can be rebuilt from them
 * when the user steps back. The search button checks the trimmed inputs and runs a
 * TicketScreens.Task that replaces orders and shows the results. A tap on a result hands the order
 * id to TicketScreens.showOrder, which swaps in the order layout after its own load.
 */
package com.zenvevia.amp.lib.accesso;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.tickets.AccessoTicketServices;
import com.zenvevia.amp.lib.tickets.AmpTicketsException;
import com.zenvevia.amp.lib.tickets.OrderSearchRequest;
import com.zenvevia.amp.lib.tickets.OrderSearchResponse.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Past order lookup: card digits + phone (order_search) -> found orders (past_orders) -> order
 * with bar codes. Sub-screens are layouts switched in place.
 */
public class PastOrderSearchActivity extends AMPActivity {

	private static final int SCREEN_SEARCH = 0, SCREEN_RESULTS = 1, SCREEN_ORDER = 2;

	/**
	 * onBackPressed reads this to step from the order to the results, from the results to the
	 * search, then out of the activity.
	 */
	private int screen;
	/**
	 * The last entered values, trimmed; showSearch puts them back in the fields when the user
	 * returns to it.
	 */
	private String cardDigits = "";
	private String phone = "";
	/**
	 * Filled by search() and read by the results adapter; going back to the results shows this
	 * list again without a new call.
	 */
	private final List<Order> orders = new ArrayList<Order>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("Name");
		if (name != null)
			setTitle(name);
		showSearch();
	}

	@Override
	public void onBackPressed() {
		if (screen == SCREEN_ORDER)
			showResults();
		else if (screen == SCREEN_RESULTS)
			showSearch();
		else
			super.onBackPressed();
	}

	private void showSearch() {
		screen = SCREEN_SEARCH;
		setContentView(R.layout.order_search);
		final EditText digitsET = (EditText) findViewById(R.id.cardDigsET);
		final EditText phoneET = (EditText) findViewById(R.id.phoneNumET);
		digitsET.setText(cardDigits);
		phoneET.setText(phone);
		findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cardDigits = digitsET.getText().toString().trim();
				phone = phoneET.getText().toString().trim();
				// Both inputs must be non-empty after trimming before any service call.
				if (cardDigits.length() == 0 || phone.length() == 0)
					AlertService.presentAlert(PastOrderSearchActivity.this, getString(R.string.dialog_problem_title), getString(R.string.error_all_fields_required));
				else
					search();
			}
		});
	}

	private void search() {
		new TicketScreens.Task<List<Order>>(this) {
			@Override
			List<Order> load() throws AmpTicketsException {
				OrderSearchRequest request = new OrderSearchRequest();
				request.setCardDigits(cardDigits);
				request.setPhone(phone);
				return AccessoTicketServices.orderSearch(activity, request).getOrders();
			}

			@Override
			void show(List<Order> found) {
				orders.clear();
				orders.addAll(found);
				// An empty result keeps the search layout and shows an alert with the title only
				// and an empty message.
				if (orders.isEmpty())
					AlertService.presentAlert(PastOrderSearchActivity.this, getString(R.string.none_found_title), "");
				else
					showResults();
			}
		}.execute();
	}

	private void showResults() {
		screen = SCREEN_RESULTS;
		setContentView(R.layout.past_orders);
		((ListView) findViewById(R.id.list)).setAdapter(new BaseAdapter() {
			public int getCount() {
				return orders.size();
			}

			public Object getItem(int position) {
				return orders.get(position);
			}

			public long getItemId(int position) {
				// Returns the order id rather than the position.
				return orders.get(position).getId();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.cell_past_order, parent, false);
				final Order order = orders.get(position);
				// Captured so the delete listener can refresh this adapter after it changes
				// orders.
				final BaseAdapter adapter = this;
				((TextView) v.findViewById(R.id.pastOrderNumTV)).setText(String.valueOf(order.getId()));
				((TextView) v.findViewById(R.id.pastOrderDateTV)).setText(order.getDate());
				// Listeners are set again on every getView, since a recycled row would otherwise
				// act on the order it showed before.
				v.findViewById(R.id.cellPastOrder).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Set before showOrder, whose layout appears only after its task finishes;
						// back from there calls showResults, which rebuilds the list from orders.
						screen = SCREEN_ORDER;
						TicketScreens.showOrder(PastOrderSearchActivity.this, order.getId(), null);
					}
				});
				// removes the order from this result list only
				v.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						orders.remove(order);
						adapter.notifyDataSetChanged();
					}
				});
				return v;
			}
		});
	}
}
