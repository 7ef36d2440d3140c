// Stand-in for the platform's session encryption of URLs: a token that the host's request filter
// turns back into the caller's context, as a guest session (GUEST_KDEDCBA unless already a guest).
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    private static final Map<String, RequestContext> TOKENS = new ConcurrentHashMap<>();

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        String token = UUID.randomUUID().toString().replace("-", "");
        RequestContext ctx = RequestContext.getOrCreate().copy();
        if (ctx.getAuthMethod() != AuthMethodEnum.GUEST_AUTH_CODE) {
            ctx.setAuthMethod(AuthMethodEnum.GUEST_KDEDCBA);
        }
        TOKENS.put(token, ctx);
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "kdtoken=" + token;
    }

    public static RequestContext resolveToken(String token) {
        RequestContext ctx = token == null ? null : TOKENS.get(token);
        return ctx == null ? null : ctx.copy();
    }
}
