// Stand-in for Adjust (its servers can't be reached here): it keeps every tracked AdjustEvent and
// AdjustAdRevenue, in order, and logs one line for each.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static final List<Object> tracked = new ArrayList<>();

    public static void trackEvent(AdjustEvent event) {
        track(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        track(adRevenue);
    }

    private static void track(Object item) {
        tracked.add(item);
        Log.i("Adjust", "tracked " + item);
    }
}
