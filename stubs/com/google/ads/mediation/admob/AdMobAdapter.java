/*
 * Stand-in for Google Mobile Ads' AdMob adapter, an ad service that no registry here serves: the
 * class only names whose extras an AdRequest carries.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
