package com.zenvevia.amp.lib.tickets;

import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.ConnectivityService;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.http.HttpAmpService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A collection of static methods used to communicate with the Accesso service.
 */
public class AccessoTicketServices {

    private final static String LOG_TAG = AccessoTicketServices.class.getSimpleName();

    private final static String ACCESSO_WEB_SERVICES_URL_DB_KEY = "AccessoWebServiceURL";


    /* ************************************************
     * PUBLIC STATIC METHODS
     * ************************************************/

    /**
     * This method requests the Accesso remote service for the merchant's keywords.
     *
     * @param context
     *            the context to be used
     * @return the merchant's keywords response.
     * @throws AmpTicketsException
     */
    public static GetMerchantKeywordsResponse getMerchantKeywords(final Context context)
            throws AmpTicketsException {
        final GetMerchantKeywordsRequest request = new GetMerchantKeywordsRequest();
        // The cast relies on the request's parseResponseXml returning the matching response
        // subclass; any other type fails here with a ClassCastException.
        return (GetMerchantKeywordsResponse) AccessoTicketServices.submitAccessoRequest(context,
                request);
    }

    /**
     * This method requests the Accesso remote service for the merchant's PackageList.
     *
     * @param context
     *            the context to be used
     * @param request
     * @return the merchant's PackageList response.
     * @throws AmpTicketsException
     */
    public static GetMerchantPackageListResponse getMerchantPackageList(
            final Context context, final GetMerchantPackageListRequest request)
            throws AmpTicketsException {
        // Written through Log directly, so it appears even when the loggingEnabled flag is off.
        Log.d("AccessoTicketServices", "Start GertMerchantPackageList"); 
        return (GetMerchantPackageListResponse) AccessoTicketServices.submitAccessoRequest(context,
                request);
    }

    /**
     * This method requests the Accesso remote service for the merchant's details.
     *
     * @param context
     *            the context to be used
     * @return the merchant's details response.
     * @throws AmpTicketsException
     */
    public static GetMerchantDetailsResponse getMerchantDetails(final Context context)
            throws AmpTicketsException {
        final GetMerchantDetailsRequest request = new GetMerchantDetailsRequest();
        return (GetMerchantDetailsResponse) AccessoTicketServices.submitAccessoRequest(context,
                request);
    }

    /**
     * This method requests the Accesso remote service for check the cart.
     *
     * @param context
     *            the context to be used
     * @param request
     * @return the check cart's response.
     * @throws AmpTicketsException
     */
    public static CheckCartResponse checkCart(final Context context, final CheckCartRequest request)
            throws AmpTicketsException {
        return (CheckCartResponse) AccessoTicketServices.submitAccessoRequest(context, request);
    }

    /**
     * This method requests the Accesso remote service to finalize the purchase.
     *
     * @param context
     *            the context to be used
     * @param request
     * @return the purchase result response.
     * @throws AmpTicketsException
     */
    public static PurchaseResponse purchase(final Context context, final PurchaseRequest request)
            throws AmpTicketsException {
        return (PurchaseResponse) AccessoTicketServices.submitAccessoRequest(context, request);
    }

    /**
     * This method requests the Accesso service to obtain all information related to an order.
     *
     * @param context
     *            the context to be used
     * @param orderId
     *
     * @return the order information in a ViewOrderResponse.
     * @throws AmpTicketsException
     */
    public static ViewOrderResponse viewOrder(final Context context, final long orderId)
            throws AmpTicketsException {
        final ViewOrderRequest request = new ViewOrderRequest();
        // The id is passed on as given, with no range check here; BarCodeServices rejects ids of
        // zero or less.
        request.setOrderId(orderId);
        return (ViewOrderResponse) AccessoTicketServices.submitAccessoRequest(context, request);
    }

    /**
     * This method requests the Accesso service to search all orders and items information.
     *
     * @param context
     *            the context to be used
     * @param request
     *
     * @return the order information in an OrderSearchResponse.
     * @throws AmpTicketsException
     */
    public static OrderSearchResponse orderSearch(final Context context,
            final OrderSearchRequest request) throws AmpTicketsException {
        return (OrderSearchResponse) AccessoTicketServices.submitAccessoRequest(context, request);
    }


    /* ************************************************
     * PRIVATE STATIC METHODS
     * ************************************************/

    /**
     * Submits an Accesso request and returns the web response parsed into a response object.
     *
     * @param context
     *            The context of the calling class.
     * @param request
     *            A request object that implements the AccessoRequest interface
     * @return The parsed response from the web service
     * @throws AmpTicketsException
     */
    private static AccessoResponse submitAccessoRequest(final Context context,
            final AccessoRequest request) throws AmpTicketsException {

        // Unlike the log helpers below, this line is written regardless of the loggingEnabled
        // flag.
        Log.d("AccessoTicketServices", "start submitAccessoRequest");

        // Validate the parameters
        if (context == null) {
            // The null checks run before the network check, so ConnectivityService is never given
            // a null Context.
            throw new AmpTicketsException(
                    "A null Context was provided for the Accesso service request");
        } else if (request == null) {
            throw new AmpTicketsException(
                    "A null AccessoRequest was provided for the Accesso service request");
        } else if (!ConnectivityService.networkAvailable(context)) {
            // A separate exception type lets callers tell a missing connection from a bad
            // argument.
            throw new AmpTicketsUnavailableException("Internet connection not available");
        }

        // The body is built before the URL lookup, so a failing request object throws before any
        // settings read or network call.
        final String nextBody = request.generateWebServiceRequestBody();

        // Declared outside the try so the finally block can close whatever post returned.
        InputStream in = null;
        String response = null;

        /* Get the URL to the Accesso web service */
        final String url = AccessoTicketServices.getAccessoWebServiceUrlString();
        /* Create the POST request */
        final HttpAmpService httpService = new HttpAmpService(url);
        /* submit the request */
        logDebug(LOG_TAG, "Sending Accesso request XML: " + nextBody);
        in = httpService.post(nextBody);

        AccessoResponse webServiceResponse;

        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            // read the content string from the InputStream
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, "UTF-8"), 8192);

            // readLine strips line endings and each line is re-terminated with a single newline,
            // so "a\r\nb" becomes "a\nb\n". An empty stream yields "".
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            response = sb.toString();
        } catch (final IOException e) {
            // Report the failure as an unavailable service
            final String message = "Error while trying to execute remote web service request";
            logError(LOG_TAG, message, e);
            // Read failures are reported as an unavailable service, not as a failure response, and
            // the cause is kept.
            throw new AmpTicketsUnavailableException(message, e);
        } finally {
            // close the InputStream
            if (in != null) {
                try {
                    // A close failure is only logged as a warning. It never replaces the parsed
                    // result or an exception already being thrown.
                    in.close();
                } catch (final IOException e) {
                    // This error is not returned because this is only a warning - not a failure
                    final String message = "Error while closing the InputStream used for the remote web service";
                    logWarning(LOG_TAG, message, e);
                }
            }
        }
        // The full response body is written only when logging is enabled.
        logDebug(LOG_TAG, "Received Accesso response XML: " + response);

        // Convert the web response string to an object
        webServiceResponse = request.parseResponseXml(response);

        // Validate the web service response
        if (webServiceResponse.isFailure()) {
            // The parsed response travels with the exception so callers can inspect its status
            // details.
            final String errorMessage = "Response contained a non-OK status";
            throw new AmpTicketsFailureResponseException(errorMessage, webServiceResponse);
        } else {
            return webServiceResponse;
        }
    }


    /* ************************************************
     * UTILITY METHODS
     * ************************************************/

    private static String accessoWebServiceUrlString = null;

    /**
     * Returns a string representation of the URL for the Accesso web service.
     *
     * @return A String of the Accesso web service URL
     * @throws AmpTicketsException
     */
    private static String getAccessoWebServiceUrlString() throws AmpTicketsException {
        // The URL is read from settings once and kept for the life of the process. A missing value
        // is not cached, so each later call retries the lookup.
        if (AccessoTicketServices.accessoWebServiceUrlString == null) {
            // Retrieve the URL string from the database if it has not already been done.
            AccessoTicketServices.accessoWebServiceUrlString = SettingsManager.getStringSetting(
                    null, AccessoTicketServices.ACCESSO_WEB_SERVICES_URL_DB_KEY, null);
            // Make sure the database was successfully retrieved
            if (AccessoTicketServices.accessoWebServiceUrlString == null) {
                final String errorMessage = "There is no URL available in the AMP database for the Accesso web service";
                logError(LOG_TAG, errorMessage);
                throw new AmpTicketsException(errorMessage);
            }
        }
        return AccessoTicketServices.accessoWebServiceUrlString;
    }


    /* ************************************************
     * LOGGING METHODS
     * ************************************************/

    private static boolean loggingEnabled = false;

    /**
     * This flag gates every log helper in this class and is also checked by BarCodeServices. The
     * direct Log.d calls in this class ignore it.
     */
    public static void setLoggingEnabled(final boolean loggingEnabled) {
        AccessoTicketServices.loggingEnabled = loggingEnabled;
    }

    public static boolean isLoggingEnabled() {
        return AccessoTicketServices.loggingEnabled;
    }

    /**
     * Sends a debug log item if logging is enabled.
     *
     * @param logTag
     * @param message
     */
    static void logDebug(final String logTag, final String message) {
        // Nothing is written while the flag is false, including the full request and response XML.
        if (isLoggingEnabled()) {
            Log.d(logTag, message);
        }
    }

    /**
     * Sends an info log item if logging is enabled.
     *
     * @param logTag
     * @param message
     */
    static void logInfo(final String logTag, final String message) {
        // Written at debug priority, the same as logDebug.
        if (isLoggingEnabled()) {
            Log.d(logTag, message);
        }
    }

    /**
     * Sends a warning log item if logging is enabled.
     *
     * @param logTag
     * @param message
     */
    static void logWarning(final String logTag, final String message) {
        if (isLoggingEnabled()) {
            Log.w(logTag, message);
        }
    }

    /**
     * Sends a warning log item if logging is enabled.
     *
     * @param logTag
     * @param message
     * @param t
     */
    static void logWarning(final String logTag, final String message, final Throwable t) {
        if (isLoggingEnabled()) {
            Log.w(logTag, message, t);
        }
    }

    /**
     * Sends an error log item if logging is enabled.
     *
     * @param logTag
     * @param message
     */
    static void logError(final String logTag, final String message) {
        if (isLoggingEnabled()) {
            Log.e(logTag, message);
        }
    }

    /**
     * Sends an error log item if logging is enabled.
     *
     * @param logTag
     * @param message
     * @param t
     */
    static void logError(final String logTag, final String message, final Throwable t) {
        if (isLoggingEnabled()) {
            Log.e(logTag, message, t);
        }
    }

}
