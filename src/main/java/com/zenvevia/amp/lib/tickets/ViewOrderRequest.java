/*
 * Builds a ViewOrder request: the caller sets the order id, appendFields writes it as the OrderId
 * element, and a new ViewOrderResponse parses the answer.
 */
package com.zenvevia.amp.lib.tickets;

/** Field: OrderId. */
public class ViewOrderRequest extends AccessoRequest {

    private long orderId;

    public void setOrderId(final long orderId) {
        this.orderId = orderId;
    }

    @Override
    protected String getType() {
        return "ViewOrder";
    }

    @Override
    protected AccessoResponse createResponse() {
        return new ViewOrderResponse();
    }

    @Override
    protected void appendFields(final StringBuilder sb) throws AmpTicketsException {
        // An id that was never set is still 0, so a missing setOrderId call fails here instead of
        // sending OrderId 0.
        if (this.orderId <= 0) {
            throw new AmpTicketsException("Order ID should be a number greater than 0.");
        }
        element(sb, "OrderId", this.orderId);
    }
}
