// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, served by no registry):
// an empty request, as the app builds it with no targeting.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
