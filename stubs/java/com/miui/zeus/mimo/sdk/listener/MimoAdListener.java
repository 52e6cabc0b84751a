// Plain stand-in (not rebuilt) for the Mimo ad SDK's MimoAdListener (com.miui.zeus.mimo.sdk.listener); no ads are shown.
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
    void onAdPresent();

    void onAdClick();

    void onAdDismissed();

    void onAdFailed(String error);

    void onAdLoaded(int size);

    void onStimulateSuccess();
}
