// Stand-in for the platform's attachment helpers: the HS256 JWT shared with the WPS private server.
package kd.bos.attachment.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.attachment.util.ParamUtil;

public class AttachmentCommonUtils {
    private static final long TOKEN_SECONDS = 8 * 60 * 60L;

    private AttachmentCommonUtils() {
    }

    public static String getWpsJwtToken(boolean isPreview) {
        String secret = ParamUtil.getWpsPrivateParam(isPreview).get("wpsPrivateSecret");
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject();
        payload.put("iat", now);
        payload.put("exp", now + TOKEN_SECONDS);
        payload.put("userId", RequestContext.getOrCreate().getUserId());
        String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
        return body + "." + sign(secret, body);
    }

    public static boolean jwtVerify(String secretKey, String token) {
        if (secretKey == null || secretKey.isEmpty() || token == null) {
            return false;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        String body = parts[0] + "." + parts[1];
        if (!MessageDigest.isEqual(sign(secretKey, body).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        try {
            JSONObject payload = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            Long exp = payload.getLong("exp");
            return exp == null || exp >= System.currentTimeMillis() / 1000;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String sign(String secret, String body) {
        return b64(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secret == null ? "" : secret).hmac(body));
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
