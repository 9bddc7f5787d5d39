package com.zenvevia.amp.lib.tickets;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.ConnectivityService;
import com.zenvevia.amp.lib.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A collection of static methods used to communicate with the Accesso service to download Bar code
 * images.
 */
public class BarCodeServices {

    private final static String LOG_TAG = BarCodeServices.class.getSimpleName();

    /**
     * This is a different settings key from the one for the web service. Its value is a URL
     * template whose "%@" placeholder takes the order id.
     */
    private final static String ACCESSO_WEB_SERVICES_URL_DB_KEY = "AccessoBarCodeURL";

    /* ************************************************
     * PUBLIC STATIC METHODS
     * ************************************************/

    /**
     * This method requests the Accesso remote service for the Order Bar code.
     *
     * @param context
     * @param orderId
     * @return the Bar Code Drawable object
     */
    public static Drawable getBarCodeImage(final Context context, final long orderId)
            throws AmpTicketsException {

        AccessoTicketServices.logDebug(LOG_TAG, "getBarCodeImage(orderId): orderId = " + orderId);

        // Ids of zero or less are rejected before any network check or settings lookup.
        if (orderId <= 0) {
            final String errorMessage = "Order ID should be a number greater than 0.";
            AccessoTicketServices.logError(LOG_TAG, errorMessage);
            throw new AmpTicketsException(errorMessage);
        }

        final String url;
        InputStream is = null;

        if (!ConnectivityService.networkAvailable(context)) {
            throw new AmpTicketsUnavailableException("Internet connection not available");
        }

        // The broad catch also catches the AmpTicketsException thrown by the settings lookup. That
        // exception is rewrapped with the generic bar code message, and the original stays as the
        // cause.
        try {                        
            final String urlFormat = BarCodeServices.getBarCodeServiceUrlString(context);
            // With a template such as "code/%@", the cached format is "code/%d", and orderId 42
            // gives "code/42".
            url = String.format(urlFormat, orderId);
            final URL rqUrl = new URL(url);

            is = (InputStream) rqUrl.getContent();

            return Drawable.createFromStream(is, "src");

        } catch (Exception e) {
            final String errorMessage = "There was a problem retrieving the order's bar code image.";
            AccessoTicketServices.logError(LOG_TAG, errorMessage, e);
            throw new AmpTicketsException(errorMessage, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AccessoTicketServices.logError(LOG_TAG, "Unable to close the bar code stream.", e);
                }
            }
        }
    }


    /* ************************************************
     * UTILITY METHODS
     * ************************************************/

    private static String barCodeServiceUrlString = null;

    /**
     * Returns a string representation of the URL for the Bar Code Image service.
     *
     * @param context
     * @return A String of the Bar Code Image service URL
     * @throws AmpTicketsException
     */
    private static String getBarCodeServiceUrlString(final Context context)
            throws AmpTicketsException {
        if (BarCodeServices.barCodeServiceUrlString == null) {
            final String dbURLString = SettingsManager.getStringSetting(
                    null, ACCESSO_WEB_SERVICES_URL_DB_KEY, null);
            // Make sure the database was successfully retrieved
            if (dbURLString != null) {
                // The placeholder is converted once, at cache time, so later calls format
                // directly. A template without "%@" is used unchanged.
                BarCodeServices.barCodeServiceUrlString = dbURLString.replace("%@", "%d");
            } else {
                final String errorMessage = "There is no URL available in the AMP database for the Bar Code Image service";
                AccessoTicketServices.logError(LOG_TAG, errorMessage);
                throw new AmpTicketsException(errorMessage);
            }
        }
        return BarCodeServices.barCodeServiceUrlString;
    }
}
