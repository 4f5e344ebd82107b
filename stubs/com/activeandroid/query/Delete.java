/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: Delete.
 * new Delete().from(Type.class).where(...).execute() deletes the matching rows of that table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
