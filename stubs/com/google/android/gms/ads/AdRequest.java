/*
 * Stand-in for Google Mobile Ads, an ad service that no registry here serves: only the members
 * that the app calls. With no ad server, a request's extras have nobody to go to.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
