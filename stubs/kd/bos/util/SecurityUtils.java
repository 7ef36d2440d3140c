// Stand-in for the platform's path security helper.
package kd.bos.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class SecurityUtils {
    private SecurityUtils() {
    }

    // Forward slashes only; "." and ".." segments are resolved and never climb above the start,
    // so the result holds no "..". A leading slash is kept.
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        boolean absolute = p.startsWith("/");
        boolean dirEnd = p.endsWith("/") && p.length() > 1;
        Deque<String> parts = new ArrayDeque<>();
        for (String seg : p.split("/+")) {
            if (seg.isEmpty() || ".".equals(seg)) {
                continue;
            }
            if ("..".equals(seg)) {
                parts.pollLast();
            } else {
                parts.addLast(seg);
            }
        }
        String joined = String.join("/", parts);
        if (dirEnd && !joined.isEmpty()) {
            joined += "/";
        }
        return absolute ? "/" + joined : joined;
    }
}
