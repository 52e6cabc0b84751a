// Plain stand-in (not rebuilt) for the Mimo ad SDK's FloatAd (com.miui.zeus.mimo.sdk.ad); no ads are shown.
package com.miui.zeus.mimo.sdk.ad;

public class FloatAd {
    private FloatAd() {
    }

    public static void setGravity(int gravity) {
    }
}
