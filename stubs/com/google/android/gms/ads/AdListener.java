/*
 * Stand-in for Google Mobile Ads, an ad service that no registry here serves: only the members
 * that the app calls. The ad views tell their listener of every load's end.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Told when a load ends without an ad: with no ad server, always with NO_FILL. */
    public static final int NO_FILL = 3;

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
