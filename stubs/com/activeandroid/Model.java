/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the Model base class.
 * A subclass is one table (see Database); an instance is one row, identified by its Id.
 * save() inserts a new row when the instance has no Id yet (Id 1 when that row is free, else the
 * next Id) and updates its row otherwise;
 * delete() removes the row. As in ActiveAndroid, deleting a row that another row still references
 * through a column without onDelete CASCADE throws SQLiteConstraintException.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Delete;

public abstract class Model {

    /** Set by save() on insert and when a row is loaded; null for an unsaved instance. */
    Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        String table = Database.tableName(getClass());
        SQLiteDatabase db = Database.ensureTable(getClass());
        if (mId == null) {
            ContentValues values = Database.values(this);
            long id;
            // A free row 1 is filled first (see Database.ensureTable); the lock keeps another
            // thread's insert from taking it between the check and the insert.
            synchronized (Database.class) {
                if (DatabaseUtils.queryNumEntries(db, table, "Id = 1") == 0) {
                    values.put("Id", 1L);
                }
                // As ActiveAndroid: a failed insert (insert() logs it) leaves the instance unsaved.
                id = db.insert(table, null, values);
            }
            mId = id == -1 ? null : id;
        } else {
            db.update(table, Database.values(this), "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        Database.ensureTable(getClass()).delete(Database.tableName(getClass()), "Id = ?",
                new String[]{String.valueOf(mId)});
        Database.forget(getClass(), mId);
    }

    public static void delete(Class<? extends Model> type, long id) {
        new Delete().from(type).where("Id = ?", id).execute();
    }

    @Override
    public String toString() {
        return Database.tableName(getClass()) + "@" + mId;
    }
}
