// Stand-in for the entry point of Google's ad SDK (an ad service, not rebuilt here): there is no
// ad network to initialize.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Initialization does nothing here, while the SDK sets up its ad services.
 */
public final class MobileAds {

    /** Initializes the SDK for the given app id. */
    public static void a(Context context, String applicationId) {
    }
}
