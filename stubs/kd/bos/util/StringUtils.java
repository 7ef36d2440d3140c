// Stand-in for the platform's string helpers (kd.bos.util).
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
