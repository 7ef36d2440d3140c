// Stand-in for the platform's reversible encryption: AES over a fixed platform key (or the
// given key), Base64 text.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
    private static final String PLATFORM_KEY = "kd.bos.platform.key";

    private EncryptUtils() {
    }

    public static String encrypt(String key, String text) {
        byte[] out = run(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String key, String text) {
        byte[] out = run(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text.trim()));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, String key, byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key == null ? PLATFORM_KEY : key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "en" : "de") + "crypt", e);
        }
    }
}
