/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the Model base class.
 * A subclass is one table (see Database); an instance is one row, identified by its Id.
 * save() inserts a new row when the instance has no Id yet and updates its row otherwise;
 * delete() removes the row. As in ActiveAndroid, deleting a row that another row still references
 * through a column without onDelete CASCADE throws SQLiteConstraintException.
 */
package com.activeandroid;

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
            // As ActiveAndroid: a failed insert (insert() logs it) leaves the instance unsaved.
            long id = db.insert(table, null, Database.values(this));
            mId = id == -1 ? null : id;
        } else {
            db.update(table, Database.values(this), "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        Database.ensureTable(getClass()).delete(Database.tableName(getClass()), "Id = ?",
                new String[]{String.valueOf(mId)});
    }

    public static void delete(Class<? extends Model> type, long id) {
        new Delete().from(type).where("Id = ?", id).execute();
    }

    @Override
    public String toString() {
        return Database.tableName(getClass()) + "@" + mId;
    }
}
