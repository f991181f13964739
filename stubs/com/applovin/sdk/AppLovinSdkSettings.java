// Stand-in for the AppLovin SDK's settings: it keeps the user identifier it is given.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public String userIdentifier;

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }
}
