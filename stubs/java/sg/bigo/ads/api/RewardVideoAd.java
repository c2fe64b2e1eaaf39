// Stand-in for Bigo Ads (sg.bigo.ads.api.RewardVideoAd): a rewarded interstitial; see InterstitialAd.show.
package sg.bigo.ads.api;

public class RewardVideoAd extends InterstitialAd {
    RewardVideoAd(double price) {
        super(price);
    }
}
