// Stand-in for Bigo Ads (sg.bigo.ads.api.BannerAdLoader): loads a banner; see AdLoads.
package sg.bigo.ads.api;

import android.content.Context;

public class BannerAdLoader {
    private final AdLoadListener<BannerAd> listener;

    private BannerAdLoader(AdLoadListener<BannerAd> listener) {
        this.listener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        AdLoads.load(request.slotId, listener, new AdLoads.Factory<BannerAd>() {
            @Override public BannerAd create(Context context) {
                // Every banner here bids a fixed 0.35; Bigo's real bid comes from its auction.
                return new BannerAd(context, 0.35);
            }
        });
    }

    public static class Builder {
        private AdLoadListener<BannerAd> listener;

        public Builder withAdLoadListener(AdLoadListener<BannerAd> listener) {
            this.listener = listener;
            return this;
        }

        public BannerAdLoader build() {
            return new BannerAdLoader(listener);
        }
    }
}
