// Stand-in for Bigo Ads (sg.bigo.ads.api.AdInteractionListener): show events of an ad.
package sg.bigo.ads.api;

public interface AdInteractionListener {
    void onAdClicked();

    void onAdClosed();

    void onAdError(AdError error);

    void onAdImpression();

    void onAdOpened();
}
