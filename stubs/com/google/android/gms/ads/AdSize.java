/* Plain stand-in for the ad service's banner sizes (com.google.android.gms.ads.AdSize): nothing is shown. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
