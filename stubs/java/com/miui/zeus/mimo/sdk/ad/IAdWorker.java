// Plain stand-in (not rebuilt) for the Mimo ad SDK's IAdWorker (com.miui.zeus.mimo.sdk.ad); no ads are shown.
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
    void loadAndShow(String adId) throws Exception;
}
