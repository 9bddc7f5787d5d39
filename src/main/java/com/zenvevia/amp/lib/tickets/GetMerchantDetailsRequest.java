/*
 * Asks for the merchant details; it sends no fields, so the body is only the empty Request
 * element.
 */
package com.zenvevia.amp.lib.tickets;

public class GetMerchantDetailsRequest extends AccessoRequest {

    @Override
    protected String getType() {
        return "GetMerchantDetails";
    }

    @Override
    protected AccessoResponse createResponse() {
        return new GetMerchantDetailsResponse();
    }
}
