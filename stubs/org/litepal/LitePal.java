package org.litepal;

/**
 * Stand-in for the LitePal ORM (org.litepal), not served here: the query entry point. The tables
 * and the database are LitePalDatabase's.
 */
public class LitePal {

    /**
     * conditions[0] is an SQL where clause with "?" placeholders and the rest are its arguments,
     * bound as parameters. No condition selects every row.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }
}
