// Stand-in for SapoKit's pt.sapo.mobile.android.sapokit.db.ReflectionDatabaseHelper (unavailable), written from the app's callers.
package pt.sapo.mobile.android.sapokit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/** One table per entity, named after its class; extraSql runs after the tables are created. */
public class ReflectionDatabaseHelper extends SQLiteOpenHelper {
    private final String[] mExtraSql;
    private final Class<? extends ActiveRecord>[] mEntities;

    @SafeVarargs
    public ReflectionDatabaseHelper(Context context, String name, int version, String[] extraSql, Class<? extends ActiveRecord>... entities) {
        super(context, name, null, version);
        mExtraSql = extraSql;
        mEntities = entities;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<? extends ActiveRecord> c : mEntities) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(c.getSimpleName())
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : ActiveRecord.fields(c)) {
                Class<?> t = f.getType();
                boolean text = t == String.class || t == String[].class || t.isEnum();
                sql.append(", ").append(f.getName()).append(text ? " TEXT COLLATE NOCASE" : " INTEGER");
            }
            db.execSQL(sql.append(')').toString());
        }
        if (mExtraSql != null) {
            for (String sql : mExtraSql) db.execSQL(sql);
        }
    }

    /** Drops and recreates every table (stored favourites go too). */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<? extends ActiveRecord> c : mEntities) db.execSQL("DROP TABLE IF EXISTS " + c.getSimpleName());
        onCreate(db);
    }
}
