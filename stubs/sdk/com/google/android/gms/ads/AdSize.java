// Stand-in for the banner sizes of Google's ad SDK (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public final class AdSize {

    /** The standard banner, 50 dp high. */
    public static final AdSize g = new AdSize(50);

    /**
     * Only a height is kept, while the SDK's sizes also carry a width.
     */
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
