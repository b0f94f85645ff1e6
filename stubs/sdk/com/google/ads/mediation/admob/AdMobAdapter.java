// Stand-in for the AdMob mediation adapter of Google's ad SDK (an ad service, not rebuilt here):
// the app only names the class as the key of its network extras.
package com.google.ads.mediation.admob;

/**
 * This class is empty here, while the SDK's class is a working mediation adapter.
 */
public final class AdMobAdapter {
}
