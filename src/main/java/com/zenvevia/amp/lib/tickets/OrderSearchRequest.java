/*
 * Builds an order search from card digits and a phone number; both are trimmed when set and both
 * are required when the body is written.
 */
package com.zenvevia.amp.lib.tickets;

/** Fields: CardDigits (last digits of the paying card), Phone; both are needed. */
public class OrderSearchRequest extends AccessoRequest {

    private String cardDigits;
    private String phone;

    public void setCardDigits(final String cardDigits) {
        // Trimming here turns "  " into "", which appendFields treats as missing.
        this.cardDigits = cardDigits == null ? null : cardDigits.trim();
    }

    public void setPhone(final String phone) {
        this.phone = phone == null ? null : phone.trim();
    }

    @Override
    protected String getType() {
        return "OrderSearch";
    }

    @Override
    protected AccessoResponse createResponse() {
        return new OrderSearchResponse();
    }

    @Override
    protected void appendFields(final StringBuilder sb) throws AmpTicketsException {
        final boolean noDigits = this.cardDigits == null || this.cardDigits.length() == 0;
        final boolean noPhone = this.phone == null || this.phone.length() == 0;
        // The check runs before any element is appended, and the exception stops
        // generateWebServiceRequestBody, so an incomplete body is never returned.
        if (noDigits || noPhone) {
            throw new AmpTicketsException("An order search needs card digits and a phone number");
        }
        // element escapes the values, so a character such as & is sent as an entity.
        element(sb, "CardDigits", this.cardDigits);
        element(sb, "Phone", this.phone);
    }
}
