package com.zenvevia.amp.lib.tickets;

/**
 * The ticketing service answered with a non-OK status; the parsed response is kept.
 */
public class AmpTicketsFailureResponseException extends AmpTicketsException {

    private static final long serialVersionUID = 1L;

    private final AccessoResponse response;

    public AmpTicketsFailureResponseException(final String message, final AccessoResponse response) {
        super(message);
        this.response = response;
    }

    public AccessoResponse getResponse() {
        return this.response;
    }
}
