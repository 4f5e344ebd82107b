/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: Select.
 * new Select().from(Type.class) starts a query over the table of that Model class (see From).
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
