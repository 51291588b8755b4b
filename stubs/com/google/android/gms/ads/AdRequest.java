/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (not served by any reachable registry).
 * It carries nothing: an ad request here asks no server.
 */
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
