// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdValue): the paid value of an impression.
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;
    private final int precisionType;

    public AdValue(long valueMicros, int precisionType) {
        this.valueMicros = valueMicros;
        this.precisionType = precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return "USD";
    }
}
