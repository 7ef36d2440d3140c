// Stand-in for the login module's string helpers.
package kd.bos.login.utils;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
