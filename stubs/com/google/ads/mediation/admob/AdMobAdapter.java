// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK): the key under
// which AdRequest keeps the AdMob extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
