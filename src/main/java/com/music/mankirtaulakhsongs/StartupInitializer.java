package com.music.mankirtaulakhsongs;

import billing.BillingStandIn;

final class StartupInitializer {
    /** The product that removes the ads. */
    static final String AD_FREE_PRODUCT = "ad_free";

    private StartupInitializer() {
    }

    /** Asks the store whether the ad-free version was bought, and turns ads on or off. */
    static void init() {
        AndromoApplication.updateAdsState(BillingStandIn.hasPurchased(
                AndromoApplication.getAppContext(), AD_FREE_PRODUCT));
    }
}
