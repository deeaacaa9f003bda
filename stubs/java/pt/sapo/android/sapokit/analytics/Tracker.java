// Stand-in for SapoKit's analytics Tracker: a view timer and a queue of events for one domain.
package pt.sapo.android.sapokit.analytics;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    final String domain;
    final List<String> events = new ArrayList<>();
    private long start = -1;

    Tracker(String domain) {
        this.domain = domain;
    }

    public void hookOnStart() {
        start = SystemClock.elapsedRealtime();
    }

    /** Milliseconds since hookOnStart, or 0 when it never ran. */
    public long hookOnStop() {
        return start < 0 ? 0 : SystemClock.elapsedRealtime() - start;
    }

    synchronized void queue(String event) {
        events.add(event);
    }
}
