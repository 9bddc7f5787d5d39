/*
 * Reads the answer to a purchase: parseBody takes the first Order child of the root and keeps its
 * id attribute as the order id. It fails when there is no Order.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;

import java.util.List;

/** &lt;Order id=""/&gt; */
public class PurchaseResponse extends AccessoResponse {

    /**
     * Stays 0 until parseBody has succeeded.
     */
    private long orderId;

    public long getOrderId() {
        return this.orderId;
    }

    @Override
    protected void parseBody(final Element root) throws AmpTicketsException {
        final List<Element> order = children(root, "Order");
        if (order.isEmpty()) {
            throw new AmpTicketsException("The purchase response has no Order");
        }
        // Only the first Order counts. Any further Order elements are ignored.
        this.orderId = number(order.get(0), "id");
    }
}
