// Stand-in for the ad request of Google's ad SDK (an ad service, not rebuilt here): it carries the
// network extras that the app adds, keyed by the adapter class's name.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    final Bundle networkExtras;

    private AdRequest(Bundle networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static final class Builder {

        private final Bundle networkExtras = new Bundle();

        /** Adds the extras for one mediation adapter. */
        public Builder a(Class<?> adapterClass, Bundle extras) {
            networkExtras.putBundle(adapterClass.getName(), extras);
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest(networkExtras);
        }
    }
}
