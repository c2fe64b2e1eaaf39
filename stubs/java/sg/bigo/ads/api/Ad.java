// Stand-in for Bigo Ads (sg.bigo.ads.api.Ad): a loaded ad with a made-up bid; expires 30 minutes after loading.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

public abstract class Ad {
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private final AdBid bid;
    private final long loadedAt = System.currentTimeMillis();
    AdInteractionListener interactionListener;
    boolean destroyed;

    Ad(double price) {
        this.bid = new AdBid(price);
    }

    public AdBid getBid() {
        return bid;
    }

    public boolean isExpired() {
        return destroyed || System.currentTimeMillis() - loadedAt >= 30 * 60 * 1000L;
    }

    public void destroy() {
        destroyed = true;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.interactionListener = listener;
    }
}
