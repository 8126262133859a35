/* Stand-in for the AppLovin MAX SDK: a loaded ad of the stand-in network. */
package com.applovin.mediation;

public class MaxAd {
    /** What the stand-in network pays for one impression, in USD. */
    public static final double REVENUE = 0.012;

    private final String adUnitId;
    private final MaxAdFormat format;

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "StubNetwork";
    }

    public String getPlacement() {
        return "";
    }

    public String getCreativeId() {
        return adUnitId + "_creative";
    }

    public double getRevenue() {
        return REVENUE;
    }
}
