// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustAttribution).
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;

    public AdjustAttribution(String adid) {
        this.adid = adid;
    }
}
