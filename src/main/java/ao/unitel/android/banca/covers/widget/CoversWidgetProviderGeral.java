/*
 * Has no members and keeps all covers widget behaviour under its own provider class.
 */
package ao.unitel.android.banca.covers.widget;

public class CoversWidgetProviderGeral extends CoversWidgetProvider {

}
