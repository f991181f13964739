// Stand-in for AppLovin MAX: the reward of a rewarded ad watched to the end.
package com.applovin.mediation;

public interface MaxReward {
}
