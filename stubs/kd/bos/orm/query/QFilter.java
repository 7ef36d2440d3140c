// Stand-in for the platform's query filter: property, compare operator ("=", "!=", "in") and value,
// with and chains; test(row) evaluates it on an in-memory row.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    // this and every and-filter.
    public boolean test(DynamicObject row) {
        boolean ok = matches(row);
        for (QFilter f : ands) {
            ok = ok && f.test(row);
        }
        return ok;
    }

    private boolean matches(DynamicObject row) {
        Object actual = read(row, property);
        // Only the =, != and in operators are handled here, and any other operator throws
        // UnsupportedOperationException; the platform's QFilter is turned into a database query
        // and also accepts operators such as > and like.
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                for (Object v : values(value)) {
                    if (same(actual, v)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    // "a.b" reads b of the row referenced by a; a referenced row compares by its id.
    private static Object read(DynamicObject row, String property) {
        Object v = row;
        for (String part : property.split("\\.")) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(part);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    // Values compare by their text, so 5L matches "5" and 5; a bare Boolean matches "1"/"0" too.
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean bool(Object o) {
        String s = String.valueOf(o);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
