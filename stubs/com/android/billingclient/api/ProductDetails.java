// Stand-in for Play Billing's ProductDetails: a product as the store lists it. This host has no
// store, so a product is listed with its id as title, no description and no known price ("–"); a
// subscription has one offer billed monthly without end.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    static final String UNKNOWN_PRICE = "–";

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return productId;
    }

    public String getDescription() {
        return "";
    }

    /** The price of a one-time product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return "inapp".equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    /** The offers of a subscription; null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!"subs".equals(productType)) return null;
        return Collections.singletonList(new SubscriptionOfferDetails(productId + ":base",
                new PricingPhases(Collections.singletonList(new PricingPhase("P1M", 0)))));
    }

    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return UNKNOWN_PRICE;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String billingPeriod;
        private final int billingCycleCount;

        PricingPhase(String billingPeriod, int billingCycleCount) {
            this.billingPeriod = billingPeriod;
            this.billingCycleCount = billingCycleCount;
        }

        public String getFormattedPrice() {
            return UNKNOWN_PRICE;
        }

        /** ISO 8601 period, e.g. P1M. */
        public String getBillingPeriod() {
            return billingPeriod;
        }

        /** 0 for a phase that recurs without end. */
        public int getBillingCycleCount() {
            return billingCycleCount;
        }
    }
}
