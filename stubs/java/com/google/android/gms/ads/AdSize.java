// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, served by no registry):
// only the banner size the app asks for, in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
