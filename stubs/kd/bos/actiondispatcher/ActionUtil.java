// Stand-in for the platform's action helper that writes a text answer to the response.
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

public class ActionUtil {
    private ActionUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) {
        write(response, json);
    }

    public static void writeResponseResult(HttpServletResponse response, String result) {
        write(response, result);
    }

    private static void write(HttpServletResponse response, String text) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().write(text == null ? "" : text);
            response.getWriter().flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
