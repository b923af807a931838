package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the LitePal ORM (org.litepal), not served here: the database behind LitePal and
 * LitePalSupport. It reads assets/litepal.xml (dbname, version, mapping classes), opens the
 * SQLite database through SQLiteOpenHelper and creates one table per mapped class: table name =
 * simple class name in lower case, a column per non-static, non-transient field (name in lower
 * case, quoted in SQL since a field may be named like a keyword, e.g. DeviceModel.group; String
 * TEXT, int/long/boolean INTEGER, float/double REAL) and an "id" primary key.
 * The application context comes from ActivityThread.currentApplication(), since nothing in the app
 * initialises LitePal.
 */
public final class LitePalDatabase {

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private LitePalDatabase() {
    }

    public static synchronized SQLiteDatabase get() {
        Context context = applicationContext();
        // A new application (each Robolectric test has its own) gets its own database.
        if (helper == null || context != helperContext) {
            String dbName = "litepal";
            int version = 1;
            List<String> classes = new ArrayList<>();
            try (InputStream in = context.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) continue;
                    switch (parser.getName()) {
                        case "dbname":
                            dbName = parser.getAttributeValue(null, "value");
                            break;
                        case "version":
                            version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                            break;
                        case "mapping":
                            classes.add(parser.getAttributeValue(null, "class"));
                            break;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("LitePal: cannot read assets/litepal.xml", e);
            }
            if (!dbName.endsWith(".db")) dbName += ".db";
            helperContext = context;
            helper = new SQLiteOpenHelper(context, dbName, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db, classes);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // This only creates tables that do not exist yet, so fields added to an
                    // existing table get no column; LitePal itself adds and drops columns on a
                    // version upgrade.
                    createTables(db, classes);
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (Exception ignored) {
        }
        throw new IllegalStateException("LitePal: no application yet");
    }

    private static void createTables(SQLiteDatabase db, List<String> classNames) {
        for (String name : classNames) {
            Class<?> modelClass;
            try {
                modelClass = Class.forName(name, false, LitePalDatabase.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("LitePal: mapped class not found: " + name, e);
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(table(modelClass)).append(" (id INTEGER PRIMARY KEY");
            for (Field field : columns(modelClass)) {
                sql.append(", \"").append(column(field)).append("\" ").append(sqlType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    public static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String column(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == int.class || type == long.class || type == boolean.class) return "INTEGER";
        if (type == double.class || type == float.class) return "REAL";
        // Boxed numbers, Date, short, char and byte[] get null here, so such fields are never
        // stored or read, though LitePal maps them to columns.
        return null;
    }

    /** The stored fields of a model class, from the class itself up to LitePalSupport. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public static ContentValues values(LitePalSupport model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                String column = '"' + column(field) + '"';
                if (value == null) values.putNull(column);
                else if (value instanceof String) values.put(column, (String) value);
                else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
                else if (value instanceof Integer) values.put(column, (Integer) value);
                else if (value instanceof Long) values.put(column, (Long) value);
                else if (value instanceof Float) values.put(column, (Float) value);
                else if (value instanceof Double) values.put(column, (Double) value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Builds one row object of modelClass from the cursor's current row, row id included. */
    public static <T> T read(Cursor cursor, Class<T> modelClass) {
        try {
            T model = newInstance(modelClass);
            for (Field field : columns(modelClass)) {
                int index = cursor.getColumnIndex(column(field));
                if (index < 0) continue;
                Class<?> type = field.getType();
                if (type == String.class) field.set(model, cursor.isNull(index) ? null : cursor.getString(index));
                else if (type == int.class) field.setInt(model, cursor.getInt(index));
                else if (type == long.class) field.setLong(model, cursor.getLong(index));
                else if (type == boolean.class) field.setBoolean(model, cursor.getInt(index) != 0);
                else if (type == float.class) field.setFloat(model, cursor.getFloat(index));
                else if (type == double.class) field.setDouble(model, cursor.getDouble(index));
            }
            Field id = LitePalSupport.class.getDeclaredField("id");
            id.setAccessible(true);
            id.setLong(model, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LitePal: cannot build " + modelClass.getName(), e);
        }
    }

    /**
     * A no-arg constructor when the class has one (DeviceModel); otherwise the object is allocated
     * without a constructor (a Kotlin data class such as ScanDeviceInfo has only its full one) and
     * read() then fills every column field.
     */
    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<T> modelClass) throws ReflectiveOperationException {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException noDefault) {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            return (T) unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, modelClass);
        }
    }
}
