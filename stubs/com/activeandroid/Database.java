/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the database behind
 * Model, Select and Delete. Internal to this stand-in (ActiveAndroid's own classes of this kind
 * are not used by the app).
 *
 * Each Model class gets one table, created on first use: "Id INTEGER PRIMARY KEY" plus one column
 * per @Column field of the class and its superclasses up to Model. String is TEXT; int, long,
 * boolean (1/0) and Model references are INTEGER; double is REAL. A Model reference stores the
 * referenced row's Id, is declared "REFERENCES <table>(Id) ON DELETE <onDelete>", and loads that
 * row back when read. Foreign keys are enforced (PRAGMA foreign_keys=ON), as in ActiveAndroid.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Database {

    private static final String DEFAULT_NAME = "Application.db";

    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = new HashSet<>();
    private static final Map<Class<?>, List<Field>> columnFields = new HashMap<>();
    /**
     * The rows loaded so far, by class and Id. As in ActiveAndroid, loading a row again refreshes
     * and returns the same instance, so every holder of a row (the signed-in user of
     * UserModel.getUser(1L), say) sees what another part of the app saved. Emptied when a database
     * is opened; deleted rows leave it.
     */
    private static final Map<String, Model> cache = new ConcurrentHashMap<>();

    private Database() {
    }

    static synchronized void open(Context context) {
        if (helper != null) {
            helper.close();
        }
        createdTables.clear();
        cache.clear();

        String name = DEFAULT_NAME;
        int version = 1;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // aapt may store a numeric value as an Integer, so both are read as text.
                Object dbName = metaData.get("AA_DB_NAME");
                Object dbVersion = metaData.get("AA_DB_VERSION");
                if (dbName != null) {
                    name = dbName.toString();
                }
                if (dbVersion != null) {
                    version = Integer.parseInt(dbVersion.toString().trim());
                }
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            // keep the defaults
        }

        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created per Model class on first use
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static synchronized SQLiteDatabase database() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(context) has not been called");
        }
        return helper.getWritableDatabase();
    }

    /** The @Table name, or the simple class name when the class has no @Table. */
    public static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    /** The @Column fields of the class and of its superclasses up to Model. */
    static synchronized List<Field> columns(Class<?> type) {
        List<Field> fields = columnFields.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            columnFields.put(type, fields);
        }
        return fields;
    }

    /**
     * Creates the table of the class (and first those it references) if it does not exist yet,
     * and returns the database.
     *
     * The Id column is "INTEGER PRIMARY KEY" without AUTOINCREMENT, and Model.save() gives a new
     * row Id 1 when no row has it, else SQLite's max(Id) + 1. ActiveAndroid itself declared
     * AUTOINCREMENT, where ids are never reused; but the app keeps the signed-in user
     * (UserModel.getUser(1L)) and the wallet (WalletModel) in row 1 and expects the rows that the
     * next sign-in saves to be row 1 again, both after a logout has emptied those tables and after
     * a refused session has deleted only row 1 of Users (other users, such as playlist creators,
     * stay). Other rows keep their insertion order, except one that refills a freed row 1.
     */
    public static synchronized SQLiteDatabase ensureTable(Class<?> type) {
        SQLiteDatabase db = database();
        if (createdTables.add(type)) {
            try {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                        .append(tableName(type)).append(" (Id INTEGER PRIMARY KEY");
                for (Field field : columns(type)) {
                    Column column = field.getAnnotation(Column.class);
                    Class<?> fieldType = field.getType();
                    sql.append(", ").append(column.name()).append(' ').append(sqlType(fieldType));
                    if (Model.class.isAssignableFrom(fieldType)) {
                        // SQLite needs the referenced table to exist before rows go into this one.
                        ensureTable(fieldType);
                        sql.append(" REFERENCES ").append(tableName(fieldType)).append("(Id) ON DELETE ")
                                .append(column.onDelete().name().replace('_', ' '));
                    }
                }
                db.execSQL(sql.append(')').toString());
            } catch (RuntimeException e) {
                createdTables.remove(type);
                throw e;
            }
        }
        return db;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    /** The column values of a model, references as the referenced row's Id. */
    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value instanceof Model) {
                    value = ((Model) value).getId();
                }
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    throw new IllegalArgumentException("Unsupported column type " + value.getClass().getName());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Runs a SELECT on the table of the class and turns each row into a model, loading referenced
     * rows too. Rows met more than once during one call (the same layer of many songs, say) are
     * loaded once.
     */
    public static <T extends Model> List<T> query(Class<T> type, String sql, String[] args) {
        return query(type, sql, args, new HashMap<String, Model>());
    }

    private static <T extends Model> List<T> query(Class<T> type, String sql, String[] args, Map<String, Model> loaded) {
        List<T> models = new ArrayList<>();
        List<Object[]> references = new ArrayList<>();
        try {
            // The rows are read and the cursor closed before referenced rows are queried.
            Cursor cursor = ensureTable(type).rawQuery(sql, args);
            try {
                int idIndex = cursor.getColumnIndexOrThrow("Id");
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    String key = type.getName() + "@" + id;
                    Model known = loaded.get(key);
                    if (known != null) {
                        models.add(type.cast(known));
                        continue;
                    }
                    T model = type.cast(cache.get(key));
                    if (model == null) {
                        Constructor<T> constructor = type.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        model = constructor.newInstance();
                        model.mId = id;
                        cache.put(key, model);
                    }
                    loaded.put(key, model);
                    for (Field field : columns(type)) {
                        int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                        // A NULL column leaves the field as the constructor set it.
                        if (index < 0 || cursor.isNull(index)) {
                            continue;
                        }
                        Class<?> fieldType = field.getType();
                        if (fieldType == String.class) {
                            field.set(model, cursor.getString(index));
                        } else if (fieldType == int.class || fieldType == Integer.class) {
                            field.set(model, cursor.getInt(index));
                        } else if (fieldType == long.class || fieldType == Long.class) {
                            field.set(model, cursor.getLong(index));
                        } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                            field.set(model, cursor.getInt(index) != 0);
                        } else if (fieldType == double.class || fieldType == Double.class) {
                            field.set(model, cursor.getDouble(index));
                        } else {
                            references.add(new Object[]{model, field, cursor.getLong(index)});
                        }
                    }
                    models.add(model);
                }
            } finally {
                cursor.close();
            }

            for (Object[] reference : references) {
                Field field = (Field) reference[1];
                field.set(reference[0], load(field.getType().asSubclass(Model.class), (Long) reference[2], loaded));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return models;
    }

    /** Drops a deleted row from the loaded rows; a null id drops every row of the class. */
    public static void forget(Class<?> type, Long id) {
        String prefix = type.getName() + "@";
        if (id != null) {
            cache.remove(prefix + id);
        } else {
            cache.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }

    private static Model load(Class<? extends Model> type, long id, Map<String, Model> loaded) {
        Model known = loaded.get(type.getName() + "@" + id);
        if (known != null) {
            return known;
        }
        List<? extends Model> rows = query(type, "SELECT * FROM " + tableName(type) + " WHERE Id = ?",
                new String[]{String.valueOf(id)}, loaded);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
