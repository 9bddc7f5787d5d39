/*
 * Collects the trimmed text of each Keyword element of an OK response, in document order.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** &lt;Keyword&gt;text&lt;/Keyword&gt;... in display order. */
public class GetMerchantKeywordsResponse extends AccessoResponse {

    private final List<String> keywords = new ArrayList<String>();

    public List<String> getKeywords() {
        return this.keywords;
    }

    @Override
    protected void parseBody(final Element root) {
        // With no Keyword elements the list stays empty; an empty element adds "".
        for (final Element e : children(root, "Keyword")) {
            this.keywords.add(e.getTextContent().trim());
        }
    }
}
