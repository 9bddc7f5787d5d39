/*
 * Checked exception for ticketing errors; AmpTicketsFailureResponseException and
 * AmpTicketsUnavailableException narrow it to a non-OK status and an unreachable service.
 */
package com.zenvevia.amp.lib.tickets;

/**
 * Any failure of a ticketing (Accesso) call.
 */
public class AmpTicketsException extends Exception {

    private static final long serialVersionUID = 1L;

    public AmpTicketsException(final String message) {
        super(message);
    }

    public AmpTicketsException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
