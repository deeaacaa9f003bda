// Stand-in for SapoKit's AnalyticsFacade: each send* queues one event (method name + attributes) on the tracker.
package pt.sapo.android.sapokit.analytics;

import java.util.Arrays;

public class AnalyticsFacade {

    public static class AnalyticsAttribute {
        private final String name, value;

        public AnalyticsAttribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    private static void send(Tracker t, String event, AnalyticsAttribute[] a) {
        // Each event is only added as text to the tracker's in-memory queue, and
        // SapoAnalytics.dispatch later writes it to the log; no event is sent over the network.
        t.queue(event + " " + Arrays.toString(a));
    }

    public static void sendView(Tracker t, AnalyticsAttribute... a) { send(t, "sendView", a); }
    public static void sendViewDuration(Tracker t, long elapsedMillis, AnalyticsAttribute... a) { send(t, "sendViewDuration " + elapsedMillis, a); }
    public static void sendPageLoad(Tracker t, int pageNumber, AnalyticsAttribute... a) { send(t, "sendPageLoad " + pageNumber, a); }
    public static void sendSearch(Tracker t, AnalyticsAttribute... a) { send(t, "sendSearch", a); }
    public static void sendShare(Tracker t, AnalyticsAttribute... a) { send(t, "sendShare", a); }
    public static void sendOpenBrowser(Tracker t, AnalyticsAttribute... a) { send(t, "sendOpenBrowser", a); }
    public static void sendHighlightViews(Tracker t, AnalyticsAttribute... a) { send(t, "sendHighlightViews", a); }
    public static void sendClickCover(Tracker t, AnalyticsAttribute... a) { send(t, "sendClickCover", a); }
    public static void sendClickNews(Tracker t, AnalyticsAttribute... a) { send(t, "sendClickNews", a); }
    public static void sendClickPhoto(Tracker t, AnalyticsAttribute... a) { send(t, "sendClickPhoto", a); }
    public static void sendClickVideo(Tracker t, AnalyticsAttribute... a) { send(t, "sendClickVideo", a); }
    public static void sendClickPhotoGallery(Tracker t, AnalyticsAttribute... a) { send(t, "sendClickPhotoGallery", a); }
    public static void sendOpenCover(Tracker t, AnalyticsAttribute... a) { send(t, "sendOpenCover", a); }
    public static void sendOpenNews(Tracker t, AnalyticsAttribute... a) { send(t, "sendOpenNews", a); }
    public static void sendOpenPhoto(Tracker t, AnalyticsAttribute... a) { send(t, "sendOpenPhoto", a); }
    public static void sendOpenVideo(Tracker t, AnalyticsAttribute... a) { send(t, "sendOpenVideo", a); }
    public static void sendOpenPhotoGallery(Tracker t, AnalyticsAttribute... a) { send(t, "sendOpenPhotoGallery", a); }
}
