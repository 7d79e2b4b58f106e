// Stand-in for the portal's site: one row of the site stand-in's state (column name -> text).
package ru.pridelor.stub;

import java.util.LinkedHashMap;

public final class Row extends LinkedHashMap<String, String> {
    public String g(String column) {
        return getOrDefault(column, "");
    }

    int n(String column) {
        try {
            return Integer.parseInt(g(column));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
