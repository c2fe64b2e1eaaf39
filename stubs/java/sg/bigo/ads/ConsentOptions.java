// Stand-in for Bigo Ads (sg.bigo.ads.ConsentOptions): privacy regimes consent is given for.
package sg.bigo.ads;

public enum ConsentOptions {
    GDPR,
    CCPA
}
