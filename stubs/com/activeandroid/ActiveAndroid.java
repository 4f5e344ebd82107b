/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the entry point.
 * initialize(Context) opens the app's SQLite database (android.database.sqlite). Its name and
 * version come from the manifest meta-data AA_DB_NAME and AA_DB_VERSION when present, else
 * "Application.db" and 1. Tables are made from the @Table/@Column annotations the first time a
 * Model class is used (see Database).
 */
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * Called once from Application.onCreate. A second call (a new Application, as in each
     * Robolectric test) closes the previous database and opens the one of the new context.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        Database.open(appContext != null ? appContext : context);
    }
}
