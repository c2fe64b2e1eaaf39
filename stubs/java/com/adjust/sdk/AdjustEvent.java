// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustEvent).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Any pair is kept, while Adjust drops a null or empty key or value.
     */
    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    @Override
    public String toString() {
        return eventToken + " " + partnerParameters;
    }
}
