// Stand-in for SapoKit's SapoAnalytics: one tracker per domain; dispatch() writes queued events to the log.
package pt.sapo.android.sapokit.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SapoAnalytics {
    private static SapoAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<>();

    public static synchronized SapoAnalytics getInstance(Context context) {
        if (instance == null) instance = new SapoAnalytics();
        return instance;
    }

    public synchronized Tracker getTracker(String domain) {
        return trackers.computeIfAbsent(domain, Tracker::new);
    }

    public synchronized void dispatch() {
        for (Tracker t : trackers.values()) {
            synchronized (t) {
                for (String e : t.events) Log.i("SapoAnalytics", t.domain + " " + e);
                t.events.clear();
            }
        }
    }
}
