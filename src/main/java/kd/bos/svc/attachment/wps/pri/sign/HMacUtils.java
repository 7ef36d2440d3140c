/*
 * HMAC-SHA256 of a text under a key, as lowercase hex: the signature of WPS private-cloud requests.
 */
package kd.bos.svc.attachment.wps.pri.sign;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class HMacUtils {

	public static String HMACSHA256(String data, String key) {
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key.getBytes(StandardCharsets.UTF_8))
				.hmacHex(data.getBytes(StandardCharsets.UTF_8));
	}
}
