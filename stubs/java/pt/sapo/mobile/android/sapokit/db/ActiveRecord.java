// Stand-in for SapoKit's pt.sapo.mobile.android.sapokit.db.ActiveRecord (unavailable), written from the app's callers.
package pt.sapo.mobile.android.sapokit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entity base: table = class simple name, `_id` key, one column per non-static, non-@Ignore field.
 * Booleans are stored 0/1, dates as epoch ms, enums by name, String[] as "|a|b|".
 */
public abstract class ActiveRecord {
    protected static SQLiteDatabase sDbR;
    private static final Object WRITE_LOCK = new Object();
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    // transient: Gson serialises entities and must not see these
    private transient long mId;
    private transient boolean mDirty = true;

    public static void init(Context context, ReflectionDatabaseHelper helper) {
        sDbR = helper.getWritableDatabase();
    }

    static Field[] fields(Class<?> cls) {
        Field[] cached = FIELDS.get(cls);
        if (cached != null) return cached;
        Map<String, Field> found = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null && c != ActiveRecord.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)
                        || found.containsKey(f.getName())) continue;
                f.setAccessible(true);
                found.put(f.getName(), f);
            }
        }
        Field[] result = found.values().toArray(new Field[0]);
        FIELDS.put(cls, result);
        return result;
    }

    private static void put(ContentValues cv, String key, Object v) {
        if (v instanceof String[]) cv.put(key, "|" + String.join("|", (String[]) v) + "|");
        else if (v instanceof Enum) cv.put(key, ((Enum<?>) v).name());
        else if (v instanceof Boolean) cv.put(key, (Boolean) v ? 1 : 0);
        else if (v instanceof Date) cv.put(key, ((Date) v).getTime());
        else if (v instanceof Number) cv.put(key, ((Number) v).longValue());
        else if (v != null) cv.put(key, v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) return c.getString(i);
        if (t == String[].class) {
            String s = c.getString(i);
            return s.length() <= 2 ? new String[0] : s.substring(1, s.length() - 1).split("\\|", -1);
        }
        if (t.isEnum()) return Enum.valueOf((Class) t, c.getString(i));
        if (t == Boolean.class || t == boolean.class) return c.getLong(i) != 0;
        if (t == Integer.class || t == int.class) return c.getInt(i);
        if (t == Date.class) return new Date(c.getLong(i));
        return c.getLong(i);
    }

    /** Builds an entity from the cursor's current row (null if none); the cursor is not moved. */
    public static <T extends ActiveRecord> T with(Class<T> cls, Cursor cursor, boolean close) {
        if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) return null;
        try {
            T entity = cls.getDeclaredConstructor().newInstance();
            ActiveRecord record = entity;
            for (Field f : fields(cls)) {
                int i = cursor.getColumnIndex(f.getName());
                if (i >= 0 && !cursor.isNull(i)) f.set(record, read(cursor, i, f.getType()));
            }
            int id = cursor.getColumnIndex("_id");
            if (id >= 0) record.mId = cursor.getLong(id);
            record.mDirty = false;
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            if (close) cursor.close();
        }
    }

    public static <T extends ActiveRecord> T findById(Class<T> cls, long id) {
        Cursor c = sDbR.query(cls.getSimpleName(), null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
        c.moveToFirst();
        return with(cls, c, true);
    }

    /** All rows from the first; the cursor's position is restored. */
    public static <T extends ActiveRecord> List<T> cursorToEntities(Class<T> cls, Cursor cursor, boolean close) {
        List<T> list = new ArrayList<>();
        int pos = cursor.getPosition();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) list.add(with(cls, cursor, false));
        cursor.moveToPosition(pos);
        if (close) cursor.close();
        return list;
    }

    /** Leaves the cursor on the first row whose column equals value and returns its position; else -1, after the last row. */
    private static int moveTo(Cursor c, String column, Object value) {
        int i = c.getColumnIndex(column);
        String wanted = value == null ? null : value.toString();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (Objects.equals(wanted, c.getString(i))) return c.getPosition();
        }
        return -1;
    }

    public static int moveCursorTo(Cursor cursor, long id) {
        return moveTo(cursor, "_id", id);
    }

    public static int moveCursorToStringField(Cursor cursor, String column, String value) {
        return moveTo(cursor, column, value);
    }

    public static Integer moveCursorToIntField(Cursor cursor, String column, Integer value) {
        int pos = moveTo(cursor, column, value);
        return pos < 0 ? null : pos;
    }

    public static <T extends ActiveRecord> Cursor findCursorBySelection(Class<T> cls, String selection) {
        return findCursorBySelection(cls, selection, null, 0);
    }

    public static <T extends ActiveRecord> Cursor findCursorBySelection(Class<T> cls, String selection, String orderBy, int limit) {
        return sDbR.query(cls.getSimpleName(), null, selection, null, null, null, orderBy, limit > 0 ? String.valueOf(limit) : null);
    }

    /** Rows matching selection where any of fields contains searchTerms (LIKE, case-insensitive). */
    public static <T extends ActiveRecord> Cursor searchCursor(Class<T> cls, String selection, String searchTerms,
            String[] fields, String orderBy, int limit) {
        String term = "%" + searchTerms.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        StringBuilder where = new StringBuilder(selection == null ? "(" : "(" + selection + ") AND (");
        String[] args = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            where.append(i > 0 ? " OR " : "").append(fields[i]).append(" LIKE ? ESCAPE '\\'");
            args[i] = term;
        }
        return sDbR.query(cls.getSimpleName(), null, where.append(')').toString(), args, null, null, orderBy,
                limit > 0 ? String.valueOf(limit) : null);
    }

    /** Upserts the valid records by their key attributes; returns them as stored, ids set. */
    @SuppressWarnings("unchecked")
    public static <T extends ActiveRecord> List<T> save(T[] records) {
        List<T> saved = new ArrayList<>();
        synchronized (WRITE_LOCK) {
            sDbR.beginTransaction();
            try {
                for (ActiveRecord r : records) {
                    if (r != null && r.save() > 0) saved.add((T) findById(r.getClass(), r.mId));
                }
                sDbR.setTransactionSuccessful();
            } finally {
                sDbR.endTransaction();
            }
        }
        return saved;
    }

    public static <T extends ActiveRecord> int delete(Class<T> cls) {
        return delete(cls, null, null);
    }

    public static <T extends ActiveRecord> int delete(Class<T> cls, String where) {
        return delete(cls, where, null);
    }

    public static <T extends ActiveRecord> int delete(Class<T> cls, String where, String[] whereArgs) {
        synchronized (WRITE_LOCK) {
            return sDbR.delete(cls.getSimpleName(), where, whereArgs);
        }
    }

    public long getId() {
        return mId;
    }

    protected void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    protected boolean validatePresenceOf(Object... values) {
        for (Object v : values) if (v == null) return false;
        return true;
    }

    public boolean validate() {
        return true;
    }

    /** Column -> value pairs that identify the stored row; empty means always insert. */
    public Map<String, Object> getKeyAttributes() {
        return new LinkedHashMap<>();
    }

    /**
     * Inserts or updates this record (found by id, else by key attributes); null fields never
     * overwrite stored values. Returns the row id, or -1 when invalid or not stored.
     */
    public long save() {
        if (!validate()) return -1;
        String table = getClass().getSimpleName();
        synchronized (WRITE_LOCK) {
            if (mId > 0 && !mDirty) return mId;
            ContentValues cv = new ContentValues();
            try {
                for (Field f : fields(getClass())) put(cv, f.getName(), f.get(this));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (mId <= 0) mId = findIdByKey(table);
            if (mId <= 0 || sDbR.update(table, cv, "_id=?", new String[] { String.valueOf(mId) }) == 0) {
                mId = sDbR.insert(table, null, cv);
            }
            if (mId > 0) mDirty = false;
            return mId;
        }
    }

    private long findIdByKey(String table) {
        Map<String, Object> keys = getKeyAttributes();
        if (keys == null || keys.isEmpty()) return 0;
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : keys.entrySet()) {
            where.append(where.length() > 0 ? " AND " : "").append(e.getKey());
            ContentValues v = new ContentValues();
            put(v, e.getKey(), e.getValue());
            if (v.size() == 0) {
                where.append(" IS NULL");
            } else {
                where.append("=?");
                args.add(v.getAsString(e.getKey()));
            }
        }
        Cursor c = sDbR.query(table, new String[] { "_id" }, where.toString(), args.toArray(new String[0]), null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
