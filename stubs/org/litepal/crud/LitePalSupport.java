package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalDatabase;

/**
 * Stand-in for the LitePal ORM (org.litepal), not served here: the base of a stored model. The
 * row id is kept here; a row that was loaded or saved before is updated, any other is inserted.
 */
public class LitePalSupport {

    /** Row id in the table; 0 until saved or loaded. LitePalDatabase.read sets it. */
    private long id;

    public boolean save() {
        SQLiteDatabase db = LitePalDatabase.get();
        String table = LitePalDatabase.table(getClass());
        ContentValues values = LitePalDatabase.values(this);
        if (id > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
            return true;
        }
        long rowId = db.insert(table, null, values);
        if (rowId == -1) return false;
        id = rowId;
        return true;
    }
}
