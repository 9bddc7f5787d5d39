/*
 * Extends the cart request with buyer, address, contact, card and opt-in fields, stored by element
 * name. The setters trim each value and drop blank ones. appendFields checks the required names
 * first, then writes the cart through CheckCartRequest, then writes the stored fields as escaped
 * elements.
 */
package com.zenvevia.amp.lib.tickets;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cart of CheckCartRequest plus buyer and card fields: FirstName, MiddleInitial, LastName,
 * Street, City, State, Country, PostalCode, Phone, Cell, Email, CardType, CardNumber, ExpMonth,
 * ExpYear, Cvc, OptIn1, OptIn2.
 */
public class PurchaseRequest extends CheckCartRequest {

    /**
     * Names that must be present when the body is written; MiddleInitial, State, Country, Cell and
     * the opt-ins may be absent.
     */
    private static final String[] REQUIRED = { "FirstName", "LastName", "Street", "City",
            "PostalCode", "Phone", "Email", "CardType", "CardNumber", "ExpMonth", "ExpYear", "Cvc" };

    /**
     * Maps element name to trimmed value. Body order follows first insertion, so calling setCard
     * before setName puts the card elements first.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void setName(final String first, final String middleInitial, final String last) {
        put("FirstName", first);
        put("MiddleInitial", middleInitial);
        put("LastName", last);
    }

    public void setAddress(final String street, final String city, final String state,
            final String country, final String postalCode) {
        put("Street", street);
        put("City", city);
        put("State", state);
        put("Country", country);
        put("PostalCode", postalCode);
    }

    public void setContact(final String phone, final String cell, final String email) {
        put("Phone", phone);
        put("Cell", cell);
        put("Email", email);
    }

    public void setCard(final String type, final String number, final String expMonth,
            final String expYear, final String cvc) {
        put("CardType", type);
        put("CardNumber", number);
        put("ExpMonth", expMonth);
        put("ExpYear", expYear);
        put("Cvc", cvc);
    }

    public void setOptIns(final boolean optIn1, final boolean optIn2) {
        // The value is always "true" or "false", so put never drops an opt-in once it is set.
        put("OptIn1", Boolean.toString(optIn1));
        put("OptIn2", Boolean.toString(optIn2));
    }

    private void put(final String name, final String value) {
        // A blank value removes the field, e.g. setName("Ann", " ", "Lee") leaves no
        // MiddleInitial; a blank required field then fails the check in appendFields.
        if (value != null && value.trim().length() > 0) {
            this.fields.put(name, value.trim());
        } else {
            this.fields.remove(name);
        }
    }

    @Override
    protected String getType() {
        return "Purchase";
    }

    @Override
    protected AccessoResponse createResponse() {
        return new PurchaseResponse();
    }

    @Override
    protected void appendFields(final StringBuilder sb) throws AmpTicketsException {
        // This check runs before super.appendFields, so a missing field is reported even when the
        // cart is also empty.
        for (final String name : REQUIRED) {
            if (!this.fields.containsKey(name)) {
                throw new AmpTicketsException("The purchase request lacks " + name);
            }
        }
        super.appendFields(sb);
        for (final Map.Entry<String, String> field : this.fields.entrySet()) {
            element(sb, field.getKey(), field.getValue());
        }
    }
}
