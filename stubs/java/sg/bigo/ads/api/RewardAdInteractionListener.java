// Stand-in for Bigo Ads (sg.bigo.ads.api.RewardAdInteractionListener): show events of a rewarded ad.
package sg.bigo.ads.api;

public interface RewardAdInteractionListener extends AdInteractionListener {
    void onAdRewarded();
}
