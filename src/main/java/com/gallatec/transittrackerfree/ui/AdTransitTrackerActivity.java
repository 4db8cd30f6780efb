/*
 * Adds a banner ad to the shared tracking activity and gives the base class's shortcut,
 * notification, widget, announcement, sharing and location hooks empty bodies, so they do nothing
 * here. onCreate builds the AdView from the subclass's ad unit string, adds it horizontally
 * centred to the ad_layout container and shows that container. The pause, resume and destroy
 * overrides then pass each lifecycle step on to the view. A fresh ad is requested on every resume,
 * reusing the single AdRequest built in onCreate.
 */
package com.gallatec.transittrackerfree.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gallatec.transittracker.ui.TransitTrackerActivity;

public abstract class AdTransitTrackerActivity extends TransitTrackerActivity {
    private ViewGroup adLayout;
    private AdView adView;
    private AdRequest adRequest;

    @Override
    public void addTrackShortcut(String title, String subTitle, String prediction) {
    }

    @Override
    public void showTrackNotification(String title, String subTitle, String prediction) {
    }

    @Override
    public void updateTrackWidget(String title, String subTitle, String prediction) {
    }

    @Override
    public void announceTrack(String title, String subTitle, String prediction) {
    }

    @Override
    public void shareTrack(String title, String subTitle, String prediction) {
    }

    @Override
    public void onLocationUpdated(Location location) {
    }

    /**
     * Returns a string resource id, not the ad unit text; onCreate resolves it through resources
     * before handing it to the AdView.
     */
    abstract public int getAdUnitResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adView = new AdView(this);
        adView.setAdUnitId(resources.getString(getAdUnitResId()));
        adView.setAdSize(AdSize.BANNER);
        adRequest = new AdRequest.Builder().build();
        // WRAP_CONTENT in both directions lets the banner keep its own size, and the centring rule
        // only applies because the params are RelativeLayout ones.
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adLayout = (ViewGroup) findViewById(com.gallatec.utatracker.R.id.ad_layout);
        adLayout.addView(adView, adParams);
        adLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed before the base class tears the activity down.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad view pauses before the activity does, and onResume resumes it only after
        // super.onResume, mirroring the activity's own order.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        // Loading on each resume means coming back to the activity fetches a new ad.
        adView.loadAd(adRequest);
    }
}
