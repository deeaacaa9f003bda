// Stand-in for SapoKit's pt.sapo.mobile.android.sapokit.db.Ignore (unavailable), written from the app's callers.
package pt.sapo.mobile.android.sapokit.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Keeps a field out of the entity's table. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Ignore {
}
