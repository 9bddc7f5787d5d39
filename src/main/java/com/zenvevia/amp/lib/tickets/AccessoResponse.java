/*
 * Base of every ticketing response: AccessoRequest.parseResponseXml creates the matching subclass
 * and calls parse. parse reads the root's Status child and passes the root to the subclass's
 * parseBody only when the code is 0. Subclasses use the static helpers children, number and money
 * to read direct child elements and their attributes; any malformed value becomes an
 * AmpTicketsException.
 */
package com.zenvevia.amp.lib.tickets;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A response of the Accesso web service. Format:
 * &lt;Response&gt;&lt;Status code="0" message="OK"/&gt;...&lt;/Response&gt;; code 0 is OK.
 */
public abstract class AccessoResponse {

    /**
     * Stays -1 until parse reads a status, so a response that was never parsed reports isFailure.
     */
    private int statusCode = -1;
    private String statusMessage;

    public boolean isFailure() {
        return this.statusCode != 0;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    /** Reads the data elements under the root of an OK response. */
    protected abstract void parseBody(Element root) throws AmpTicketsException;

    void parse(final String xml) throws AmpTicketsException {
        if (xml == null) {
            throw new AmpTicketsException("The Accesso response is empty");
        }
        final Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (final Exception e) {
            throw new AmpTicketsException("The Accesso response is not valid XML", e);
        }
        // Only direct children of the root are searched, and only the first Status is read.
        final List<Element> status = children(root, "Status");
        if (status.isEmpty()) {
            throw new AmpTicketsException("The Accesso response has no Status");
        }
        // A missing or non-numeric code makes number throw, because getAttribute gives an empty
        // string that parseLong rejects.
        this.statusCode = (int) number(status.get(0), "code");
        this.statusMessage = status.get(0).getAttribute("message");
        // A non-zero code keeps only the status code and message; the body of a failure response
        // is not read.
        if (!isFailure()) {
            parseBody(root);
        }
    }

    /** The direct child elements of parent named tag, in document order. */
    protected static List<Element> children(final Element parent, final String tag) {
        final List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    protected static long number(final Element e, final String attr) throws AmpTicketsException {
        try {
            // Surrounding spaces are allowed, e.g. " 42 " gives 42.
            return Long.parseLong(e.getAttribute(attr).trim());
        } catch (final NumberFormatException ex) {
            throw new AmpTicketsException("Bad number in " + e.getNodeName() + "@" + attr, ex);
        }
    }

    /** An amount attribute; a missing attribute is zero. */
    protected static BigDecimal money(final Element e, final String attr) throws AmpTicketsException {
        final String value = e.getAttribute(attr).trim();
        try {
            // Unlike number, an absent or blank attribute gives zero here; "12.50" keeps its two
            // decimals.
            return value.length() == 0 ? BigDecimal.ZERO : new BigDecimal(value);
        } catch (final NumberFormatException ex) {
            throw new AmpTicketsException("Bad amount in " + e.getNodeName() + "@" + attr, ex);
        }
    }
}
