// Stand-in for Bigo Ads: the shared load step of the ad loaders; answers the listener on the main looper with a
// made-up bid, or with an error when the SDK is not initialized, the slot is empty or a test set BigoAdSdk.failLoads.
package sg.bigo.ads.api;

import android.content.Context;

import sg.bigo.ads.BigoAdSdk;

final class AdLoads {
    interface Factory<T> {
        T create(Context context);
    }

    static <T> void load(final String slotId, final AdLoadListener<T> listener, final Factory<T> factory) {
        final boolean fail = BigoAdSdk.failLoads;
        Ad.post(new Runnable() {
            @Override public void run() {
                if (listener == null) return;
                Context context = BigoAdSdk.getContext();
                if (context == null) {
                    listener.onError(new AdError(1000, "sdk not initialized"));
                } else if (slotId == null || slotId.isEmpty()) {
                    listener.onError(new AdError(1001, "invalid slot id"));
                } else if (fail) {
                    listener.onError(new AdError(1004, "no fill"));
                } else {
                    listener.onAdLoaded(factory.create(context));
                }
            }
        });
    }

    private AdLoads() {
    }
}
