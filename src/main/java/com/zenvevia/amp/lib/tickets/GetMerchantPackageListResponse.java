/*
 * Turns each Package element of an OK response into a Package with id, keyword, name, price and
 * description, in document order; a response with no packages gives an empty list.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** &lt;Package id="" keyword="" name="" price="" description=""/&gt;... */
public class GetMerchantPackageListResponse extends AccessoResponse {

    /**
     * Only parseBody sets these fields.
     */
    public static class Package {
        private long id;
        private String keyword;
        private String name;
        private BigDecimal price;
        private String description;

        public long getId() {
            return this.id;
        }

        public String getKeyword() {
            return this.keyword;
        }

        public String getName() {
            return this.name;
        }

        public BigDecimal getPrice() {
            return this.price;
        }

        public String getDescription() {
            return this.description;
        }
    }

    private final List<Package> packages = new ArrayList<Package>();

    public List<Package> getPackages() {
        return this.packages;
    }

    @Override
    protected void parseBody(final Element root) throws AmpTicketsException {
        for (final Element e : children(root, "Package")) {
            final Package p = new Package();
            // A missing or non-numeric id fails the whole parse; a missing price becomes zero and
            // missing text attributes become empty strings.
            p.id = number(e, "id");
            p.keyword = e.getAttribute("keyword");
            p.name = e.getAttribute("name");
            p.price = money(e, "price");
            p.description = e.getAttribute("description");
            this.packages.add(p);
        }
    }
}
