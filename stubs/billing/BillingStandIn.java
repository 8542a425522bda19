/*
 * Stand-in for the app store's billing service: nothing was bought, unless a test says so.
 */
package billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class BillingStandIn {
    private static final Set<String> purchased = new HashSet<String>();

    private BillingStandIn() {
    }

    public static boolean hasPurchased(Context context, String product) {
        return purchased.contains(product);
    }

    /** For tests only: records a purchase of the product. */
    public static void setPurchasedForTest(String product, boolean bought) {
        if (bought) {
            purchased.add(product);
        } else {
            purchased.remove(product);
        }
    }
}
