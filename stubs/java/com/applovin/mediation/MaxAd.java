// Stand-in for AppLovin MAX (com.applovin.mediation.MaxAd): a served ad with a made-up network and revenue.
package com.applovin.mediation;

/**
 * MaxAd is an interface in AppLovin MAX; here it is a concrete class that callers can construct,
 * with fixed network name and revenue set by the ad classes.
 */
public class MaxAd {
    private final String adUnitId;
    private final String networkName;
    private final double revenue;
    private final String revenuePrecision;
    private final String networkPlacement;

    public MaxAd(String adUnitId, String networkName, double revenue, String revenuePrecision, String networkPlacement) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.networkPlacement = networkPlacement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }
}
