// Plain stand-in (not rebuilt) for the Mimo ad SDK's AdWorkerFactory (com.miui.zeus.mimo.sdk.ad); no ads are shown.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    private AdWorkerFactory() {
    }

    /** The worker shows nothing: loadAndShow reports onAdFailed("no ad service") on the calling thread. */
    public static IAdWorker getAdWorker(Context context, ViewGroup container, final MimoAdListener listener, AdType type) throws Exception {
        return new IAdWorker() {
            @Override
            public void loadAndShow(String adId) {
                if (listener != null) listener.onAdFailed("no ad service");
            }
        };
    }
}
