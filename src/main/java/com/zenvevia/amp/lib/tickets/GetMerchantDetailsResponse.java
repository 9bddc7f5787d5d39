/*
 * Reads the merchant's name, phone and email from the first Merchant element of an OK response.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;

import java.util.List;

/** &lt;Merchant name="" phone="" email=""/&gt; */
public class GetMerchantDetailsResponse extends AccessoResponse {

    private String name;
    private String phone;
    private String email;

    public String getName() {
        return this.name;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getEmail() {
        return this.email;
    }

    @Override
    protected void parseBody(final Element root) throws AmpTicketsException {
        final List<Element> merchant = children(root, "Merchant");
        // Without a Merchant element the parse fails; any further Merchant elements are ignored.
        if (merchant.isEmpty()) {
            throw new AmpTicketsException("The merchant details response has no Merchant");
        }
        // An absent attribute comes back as an empty string, not null.
        this.name = merchant.get(0).getAttribute("name");
        this.phone = merchant.get(0).getAttribute("phone");
        this.email = merchant.get(0).getAttribute("email");
    }
}
