/*
 * Signature of the WPS open platform: the _w_ parameters sorted by key and joined as key=value,
 * followed by _w_secretkey=secret, signed with HMAC-SHA1 under the secret, Base64 and URL-encoded.
 */
package kd.bos.svc.attachment.preview;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class WpsPerviewSignture {

	public static String getSignature(Map<String, String> params, String appSecret) throws UnsupportedEncodingException {
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
			if (entry.getKey().startsWith("_w_")) {
				content.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		content.append("_w_secretkey=").append(appSecret);
		byte[] digest = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, appSecret.getBytes(StandardCharsets.UTF_8))
				.hmac(content.toString().getBytes(StandardCharsets.UTF_8));
		return URLEncoder.encode(Base64.encodeBase64String(digest), "UTF-8");
	}
}
