// Stand-in for the platform's collection helpers (kd.bos.util).
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
