package com.zenvevia.amp.lib.tickets;

/**
 * A request to the Accesso web service. Body format:
 * &lt;Request type="TYPE"&gt;&lt;Field&gt;value&lt;/Field&gt;...&lt;/Request&gt;
 */
public abstract class AccessoRequest {

    /** The value of the Request's type attribute. */
    protected abstract String getType();

    /** A new, empty response of the subclass that matches this request. */
    protected abstract AccessoResponse createResponse();

    /** Appends the request's fields; throws when the request is incomplete. */
    protected void appendFields(final StringBuilder sb) throws AmpTicketsException {
    }

    public String generateWebServiceRequestBody() throws AmpTicketsException {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<Request type=\"").append(getType()).append("\">");
        appendFields(sb);
        return sb.append("</Request>").toString();
    }

    public AccessoResponse parseResponseXml(final String xml) throws AmpTicketsException {
        final AccessoResponse response = createResponse();
        response.parse(xml);
        return response;
    }

    /** Appends &lt;name&gt;value&lt;/name&gt;; nothing when value is null. */
    protected static void element(final StringBuilder sb, final String name, final Object value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(escape(value.toString()))
                    .append("</").append(name).append('>');
        }
    }

    static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
