package ao.unitel.android.banca.latest.widget;

/**
 *
 * AppWidget provider meant to show general news.
 *
 */
public class LatestGeneralNewsWidgetProvider extends LatestNewsWidgetProvider {
}
