// Stand-in for the Google Mobile Ads SDK's AdRequest, written for this app: an empty request that
// AdView ignores.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /** Ignored: there is no ad service to tell. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
