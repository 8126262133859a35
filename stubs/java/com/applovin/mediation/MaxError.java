/* Stand-in for the AppLovin MAX SDK: a load or display error (the stand-in network reports none). */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    String getAdLoadFailureInfo();

    Object getWaterfall();
}
