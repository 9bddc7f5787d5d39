/*
 * Asks for the merchant's keywords and sends no fields; GetMerchantKeywordsResponse parses the
 * result.
 */
package com.zenvevia.amp.lib.tickets;

public class GetMerchantKeywordsRequest extends AccessoRequest {

    @Override
    protected String getType() {
        return "GetMerchantKeywords";
    }

    @Override
    protected AccessoResponse createResponse() {
        return new GetMerchantKeywordsResponse();
    }
}
