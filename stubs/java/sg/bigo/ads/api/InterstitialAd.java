// Stand-in for Bigo Ads (sg.bigo.ads.api.InterstitialAd): show() runs the listener on the main looper in the real order
// (opened, impression, [clicked], [rewarded], closed).
package sg.bigo.ads.api;

public class InterstitialAd extends Ad {
    InterstitialAd(double price) {
        super(price);
    }

    /**
     * Displays nothing here: it only posts the callbacks in turn, while Bigo opens a full-screen
     * ad the user closes.
     */
    public void show() {
        if (destroyed || isExpired()) {
            post(new Runnable() {
                @Override public void run() {
                    if (interactionListener != null) interactionListener.onAdError(new AdError(1002, "ad expired or destroyed"));
                }
            });
            return;
        }
        post(new Runnable() {
            @Override public void run() {
                if (interactionListener != null) interactionListener.onAdOpened();
            }
        });
        post(new Runnable() {
            @Override public void run() {
                if (interactionListener != null) interactionListener.onAdImpression();
            }
        });
        if (sg.bigo.ads.BigoAdSdk.userClicks) post(new Runnable() {
            @Override public void run() {
                if (interactionListener != null) interactionListener.onAdClicked();
            }
        });
        post(new Runnable() {
            @Override public void run() {
                if (interactionListener instanceof RewardAdInteractionListener && InterstitialAd.this instanceof RewardVideoAd) {
                    ((RewardAdInteractionListener) interactionListener).onAdRewarded();
                }
            }
        });
        post(new Runnable() {
            @Override public void run() {
                if (interactionListener != null) interactionListener.onAdClosed();
            }
        });
    }
}
