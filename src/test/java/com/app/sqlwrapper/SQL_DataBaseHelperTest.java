/*
 * Checks SQL_DataBaseHelper against a one-table schema map. At version 1 it creates table_premodes
 * so a row can be stored, and opening the same file at version 2 finds the table empty. An upgrade
 * therefore recreates the tables rather than keeping their data.
 */
package com.app.sqlwrapper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SQL_DataBaseHelperTest {

    /**
     * The key is the table name that the count query reads; the value is the column definition
     * that follows it.
     */
    private static final Map<String, String> TABLES = Collections.singletonMap("table_premodes",
            "( _id integer primary key autoincrement, premode_name text not null);");

    private static int count(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM table_premodes", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void createsTheGivenTablesAndRecreatesThemOnUpgrade() {
        SQL_DataBaseHelper v1 = new SQL_DataBaseHelper(RuntimeEnvironment.getApplication(), "test.db", TABLES, 1);
        SQLiteDatabase db = v1.getWritableDatabase();
        db.execSQL("INSERT INTO table_premodes (premode_name) VALUES (?)", new Object[]{"auto"});
        assertEquals(1, count(db));
        v1.close();

        SQL_DataBaseHelper v2 = new SQL_DataBaseHelper(RuntimeEnvironment.getApplication(), "test.db", TABLES, 2);
        // v1 is closed first so the version-2 helper reopens the file and runs its upgrade; a
        // count of 0 shows the inserted row did not survive.
        assertEquals(0, count(v2.getWritableDatabase()));
        v2.close();
    }
}
