/*
 * Builds a CheckCart request from an optional promo code and a cart of package quantities, which
 * are written as Item elements in the order the packages were first added.
 */
package com.zenvevia.amp.lib.tickets;

import java.util.LinkedHashMap;
import java.util.Map;

/** Fields: PromoCode (optional), &lt;Item packageId="" quantity=""/&gt;... (at least one). */
public class CheckCartRequest extends AccessoRequest {

    private String promoCode;
    /**
     * Maps package id to quantity. LinkedHashMap keeps first-insertion order, so addItem(7, 2),
     * addItem(9, 1), addItem(7, 5) writes package 7 with quantity 5 before package 9.
     */
    private final Map<Long, Integer> items = new LinkedHashMap<Long, Integer>();

    public void setPromoCode(final String promoCode) {
        this.promoCode = promoCode;
    }

    /** Sets the quantity of a package; 0 removes it. */
    public void addItem(final long packageId, final int quantity) {
        // A quantity of zero or below removes the package.
        if (quantity > 0) {
            this.items.put(packageId, quantity);
        } else {
            this.items.remove(packageId);
        }
    }

    @Override
    protected String getType() {
        return "CheckCart";
    }

    @Override
    protected AccessoResponse createResponse() {
        return new CheckCartResponse();
    }

    @Override
    protected void appendFields(final StringBuilder sb) throws AmpTicketsException {
        // The exception aborts generateWebServiceRequestBody, so no body is produced for an empty
        // cart.
        if (this.items.isEmpty()) {
            throw new AmpTicketsException("The cart is empty");
        }
        if (this.promoCode != null && this.promoCode.trim().length() > 0) {
            element(sb, "PromoCode", this.promoCode.trim());
        }
        for (final Map.Entry<Long, Integer> item : this.items.entrySet()) {
            sb.append("<Item packageId=\"").append(item.getKey()).append("\" quantity=\"")
                    .append(item.getValue()).append("\"/>");
        }
    }
}
