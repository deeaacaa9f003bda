// Stand-in for SapoKit's analytics Tracker: one screen's view timer, queueing events on its domain's queue.
package pt.sapo.android.sapokit.analytics;

import android.os.SystemClock;

import java.util.List;

public class Tracker {
    private final List<String> events;
    private long start = -1;

    Tracker(List<String> events) {
        this.events = events;
    }

    public void hookOnStart() {
        start = SystemClock.elapsedRealtime();
    }

    /** Milliseconds since hookOnStart, or 0 when it never ran. */
    public long hookOnStop() {
        return start < 0 ? 0 : SystemClock.elapsedRealtime() - start;
    }

    void queue(String event) {
        synchronized (events) {
            events.add(event);
        }
    }
}
