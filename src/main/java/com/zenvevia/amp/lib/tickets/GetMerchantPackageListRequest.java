/*
 * Builds a package list request from an optional promo code and keywords; each keyword becomes a
 * Keyword element after the promo code.
 */
package com.zenvevia.amp.lib.tickets;

import java.util.ArrayList;
import java.util.List;

/** Fields: PromoCode (optional), Keyword... (the packages of these keywords; none = all). */
public class GetMerchantPackageListRequest extends AccessoRequest {

    private String promoCode;
    /**
     * The request keeps its own copy of the keywords: setKeywords replaces the contents, so later
     * changes to the caller's list are not sent.
     */
    private final List<String> keywords = new ArrayList<String>();

    public void setPromoCode(final String promoCode) {
        this.promoCode = promoCode;
    }

    public void setKeywords(final List<String> keywords) {
        this.keywords.clear();
        this.keywords.addAll(keywords);
    }

    @Override
    protected String getType() {
        return "GetMerchantPackageList";
    }

    @Override
    protected AccessoResponse createResponse() {
        return new GetMerchantPackageListResponse();
    }

    @Override
    protected void appendFields(final StringBuilder sb) {
        // A blank promo code is left out rather than sent empty.
        if (this.promoCode != null && this.promoCode.trim().length() > 0) {
            element(sb, "PromoCode", this.promoCode.trim());
        }
        for (final String keyword : this.keywords) {
            // Keywords are sent untrimmed, and a null entry writes nothing because element skips
            // null values.
            element(sb, "Keyword", keyword);
        }
    }
}
