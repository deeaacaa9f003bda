// Stand-in for SapoKit's SapoAnalytics: one event queue per domain, a tracker (own view timer) per caller;
// dispatch() writes queued events to the log.
package pt.sapo.android.sapokit.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapoAnalytics {
    private static SapoAnalytics instance;
    private final Map<String, List<String>> queues = new HashMap<>();

    public static synchronized SapoAnalytics getInstance(Context context) {
        if (instance == null) instance = new SapoAnalytics();
        return instance;
    }

    public synchronized Tracker getTracker(String domain) {
        return new Tracker(queues.computeIfAbsent(domain, d -> new ArrayList<>()));
    }

    public synchronized void dispatch() {
        for (Map.Entry<String, List<String>> q : queues.entrySet()) {
            synchronized (q.getValue()) {
                for (String e : q.getValue()) Log.i("SapoAnalytics", q.getKey() + " " + e);
                q.getValue().clear();
            }
        }
    }
}
