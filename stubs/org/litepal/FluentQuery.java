package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the LitePal ORM (org.litepal), not served here: a query built by LitePal.where,
 * run on the model class's table.
 */
public class FluentQuery {

    private final String where;
    private final String[] args;

    FluentQuery(String[] conditions) {
        boolean none = conditions == null || conditions.length == 0;
        where = none ? null : conditions[0];
        args = none || conditions.length == 1 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    public <T> List<T> find(Class<T> modelClass) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = LitePalDatabase.get().query(LitePalDatabase.table(modelClass),
                null, where, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                rows.add(LitePalDatabase.read(cursor, modelClass));
            }
        }
        return rows;
    }
}
