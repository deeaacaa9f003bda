// Stand-in for SapoKit's ArrayUtils: array lookup.
package pt.sapo.mobile.android.sapokit.common;

public class ArrayUtils {

    /** Index of value in array, or -1 when absent or when either is null. */
    public static int indexOf(String[] array, String value) {
        for (int i = 0; array != null && value != null && i < array.length; i++) {
            if (value.equals(array[i])) return i;
        }
        return -1;
    }
}
