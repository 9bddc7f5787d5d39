/*
 * Lists the orders found by an order search as id and date pairs; an OK response with no Order
 * elements gives an empty list.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** &lt;Order id="" date=""/&gt;... */
public class OrderSearchResponse extends AccessoResponse {

    public static class Order {
        private long id;
        /**
         * Kept as the raw attribute string; it is not parsed as a date.
         */
        private String date;

        public long getId() {
            return this.id;
        }

        public String getDate() {
            return this.date;
        }
    }

    private final List<Order> orders = new ArrayList<Order>();

    public List<Order> getOrders() {
        return this.orders;
    }

    @Override
    protected void parseBody(final Element root) throws AmpTicketsException {
        for (final Element e : children(root, "Order")) {
            final Order order = new Order();
            // A missing or non-numeric id fails the whole parse.
            order.id = number(e, "id");
            order.date = e.getAttribute("date");
            this.orders.add(order);
        }
    }
}
