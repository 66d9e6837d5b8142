// Stand-in for Google's AdMob adapter (not rebuilt here): only the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
