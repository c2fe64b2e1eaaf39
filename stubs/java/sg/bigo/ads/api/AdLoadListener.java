// Stand-in for Bigo Ads (sg.bigo.ads.api.AdLoadListener): load result of an ad loader.
package sg.bigo.ads.api;

public interface AdLoadListener<T> {
    void onAdLoaded(T ad);

    void onError(AdError error);
}
