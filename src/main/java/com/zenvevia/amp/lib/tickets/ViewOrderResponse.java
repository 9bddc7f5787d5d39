/*
 * Parses a ViewOrder answer from the first Order child of the root: its id, date and total, and
 * one Ticket per Ticket child. Callers read the results through the getters once parseBody has
 * run; it throws when no Order is present.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** &lt;Order id="" date="" total=""&gt;&lt;Ticket group="" name="" barcode=""/&gt;...&lt;/Order&gt; */
public class ViewOrderResponse extends AccessoResponse {

    /**
     * parseBody of the outer class sets the fields directly, so callers only get read access.
     */
    public static class Ticket {
        private String group;
        private String name;
        private String barcode;

        public String getGroup() {
            return this.group;
        }

        public String getName() {
            return this.name;
        }

        public String getBarcode() {
            return this.barcode;
        }
    }

    private long orderId;
    private String date;
    private BigDecimal total;
    /**
     * parseBody fills this in document order. It stays empty when the Order has no Ticket
     * children.
     */
    private final List<Ticket> tickets = new ArrayList<Ticket>();

    public long getOrderId() {
        return this.orderId;
    }

    public String getDate() {
        return this.date;
    }

    public BigDecimal getTotal() {
        return this.total;
    }

    public List<Ticket> getTickets() {
        return this.tickets;
    }

    @Override
    protected void parseBody(final Element root) throws AmpTicketsException {
        final List<Element> order = children(root, "Order");
        if (order.isEmpty()) {
            throw new AmpTicketsException("The order response has no Order");
        }
        this.orderId = number(order.get(0), "id");
        // Kept as the raw attribute text, not parsed. A missing attribute gives an empty string,
        // as DOM getAttribute does.
        this.date = order.get(0).getAttribute("date");
        this.total = money(order.get(0), "total");
        // Tickets come only from the first Order. Ticket elements nested deeper are read only if
        // children returns them.
        for (final Element e : children(order.get(0), "Ticket")) {
            final Ticket ticket = new Ticket();
            ticket.group = e.getAttribute("group");
            ticket.name = e.getAttribute("name");
            ticket.barcode = e.getAttribute("barcode");
            this.tickets.add(ticket);
        }
    }
}
