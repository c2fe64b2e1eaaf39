// Stand-in for Bigo Ads (sg.bigo.ads.api.RewardVideoAdLoader): loads a full-screen ad; see AdLoads.
package sg.bigo.ads.api;

import android.content.Context;

public class RewardVideoAdLoader {
    private final String ext;
    private final AdLoadListener<RewardVideoAd> listener;

    private RewardVideoAdLoader(String ext, AdLoadListener<RewardVideoAd> listener) {
        this.ext = ext;
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdRequest request) {
        AdLoads.load(request.slotId, listener, new AdLoads.Factory<RewardVideoAd>() {
            @Override public RewardVideoAd create(Context context) {
                // Fixed bid of 2.6 here; Bigo's real bid comes from its auction.
                return new RewardVideoAd(2.6);
            }
        });
    }

    public static class Builder {
        private String ext;
        private AdLoadListener<RewardVideoAd> listener;

        public Builder withExt(String ext) {
            this.ext = ext;
            return this;
        }

        public Builder withAdLoadListener(AdLoadListener<RewardVideoAd> listener) {
            this.listener = listener;
            return this;
        }

        public RewardVideoAdLoader build() {
            return new RewardVideoAdLoader(ext, listener);
        }
    }
}
