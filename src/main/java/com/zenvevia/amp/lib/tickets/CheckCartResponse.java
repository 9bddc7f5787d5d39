/*
 * Parses a CheckCart result into its priced items, fees and totals. parseBody runs only for OK
 * responses and fills the two lists and the four totals.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * &lt;Item packageId="" name="" price="" quantity=""/&gt;... &lt;Fee label="" amount=""/&gt;...
 * &lt;Totals subtotal="" tax="" processingFee="" total=""/&gt;
 */
public class CheckCartResponse extends AccessoResponse {

    /**
     * parseBody sets these fields by direct access; callers can only read them.
     */
    public static class Item {
        private long packageId;
        private String name;
        private BigDecimal price;
        private int quantity;

        public long getPackageId() {
            return this.packageId;
        }

        public String getName() {
            return this.name;
        }

        public BigDecimal getPrice() {
            return this.price;
        }

        public int getQuantity() {
            return this.quantity;
        }
    }

    public static class Fee {
        private String label;
        private BigDecimal amount;

        public String getLabel() {
            return this.label;
        }

        public BigDecimal getAmount() {
            return this.amount;
        }
    }

    /**
     * Empty when the response has no Item or Fee elements; neither element is required.
     */
    private final List<Item> items = new ArrayList<Item>();
    private final List<Fee> fees = new ArrayList<Fee>();
    private BigDecimal subtotal;
    private BigDecimal tax;
    private BigDecimal processingFee;
    private BigDecimal total;

    public List<Item> getItems() {
        return this.items;
    }

    public List<Fee> getFees() {
        return this.fees;
    }

    public BigDecimal getSubtotal() {
        return this.subtotal;
    }

    public BigDecimal getTax() {
        return this.tax;
    }

    public BigDecimal getProcessingFee() {
        return this.processingFee;
    }

    public BigDecimal getTotal() {
        return this.total;
    }

    @Override
    protected void parseBody(final Element root) throws AmpTicketsException {
        // Each Item needs a numeric packageId and quantity, or the whole parse fails; a missing
        // price becomes zero and a missing name becomes "".
        for (final Element e : children(root, "Item")) {
            final Item item = new Item();
            item.packageId = number(e, "packageId");
            item.name = e.getAttribute("name");
            item.price = money(e, "price");
            // quantity is read as a long and narrowed to int.
            item.quantity = (int) number(e, "quantity");
            this.items.add(item);
        }
        for (final Element e : children(root, "Fee")) {
            final Fee fee = new Fee();
            fee.label = e.getAttribute("label");
            fee.amount = money(e, "amount");
            this.fees.add(fee);
        }
        // Totals is required and only the first one is read; any missing total attribute is zero,
        // e.g. an absent tax gives BigDecimal.ZERO.
        final List<Element> totals = children(root, "Totals");
        if (totals.isEmpty()) {
            throw new AmpTicketsException("The cart response has no Totals");
        }
        this.subtotal = money(totals.get(0), "subtotal");
        this.tax = money(totals.get(0), "tax");
        this.processingFee = money(totals.get(0), "processingFee");
        this.total = money(totals.get(0), "total");
    }
}
