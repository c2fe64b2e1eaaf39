// Stand-in for Bigo Ads (sg.bigo.ads.api.InterstitialAdLoader): loads a full-screen ad; see AdLoads.
package sg.bigo.ads.api;

import android.content.Context;

public class InterstitialAdLoader {
    private final String ext;
    private final AdLoadListener<InterstitialAd> listener;

    private InterstitialAdLoader(String ext, AdLoadListener<InterstitialAd> listener) {
        this.ext = ext;
        this.listener = listener;
    }

    public void loadAd(InterstitialAdRequest request) {
        AdLoads.load(request.slotId, listener, new AdLoads.Factory<InterstitialAd>() {
            @Override public InterstitialAd create(Context context) {
                // Fixed bid of 1.8 here; Bigo's real bid comes from its auction.
                return new InterstitialAd(1.8);
            }
        });
    }

    public static class Builder {
        private String ext;
        private AdLoadListener<InterstitialAd> listener;

        public Builder withExt(String ext) {
            this.ext = ext;
            return this;
        }

        public Builder withAdLoadListener(AdLoadListener<InterstitialAd> listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoader build() {
            return new InterstitialAdLoader(ext, listener);
        }
    }
}
