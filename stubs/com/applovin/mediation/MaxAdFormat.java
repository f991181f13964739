// Stand-in for AppLovin MAX: the formats this project loads.
package com.applovin.mediation;

public enum MaxAdFormat {
    INTER, REWARDED
}
