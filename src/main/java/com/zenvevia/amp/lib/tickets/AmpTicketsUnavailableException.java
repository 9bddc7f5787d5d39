package com.zenvevia.amp.lib.tickets;

/**
 * The ticketing service could not be reached (no network, read error).
 */
public class AmpTicketsUnavailableException extends AmpTicketsException {

    private static final long serialVersionUID = 1L;

    public AmpTicketsUnavailableException(final String message) {
        super(message);
    }

    public AmpTicketsUnavailableException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
