// Stand-in for the platform's attachment URL helpers: guest access tokens and reversible path encryption.
package kd.bos.form.attachment.util;

import kd.bos.context.RequestContext;
import kd.bos.session.AuthMethodEnum;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.EncryptUtils;

public class AttachmentUrlUtil {
    private AttachmentUrlUtil() {
    }

    /** Adds a token through which a document server reaches the file as a guest of the current user. */
    public static String appendFileUrlSecureGuestParam(String url) {
        RequestContext current = RequestContext.getOrCreate();
        RequestContext guest = current.copy();
        guest.setAuthMethod(AuthMethodEnum.GUEST_AUTH_CODE);
        RequestContext.set(guest);
        try {
            return EncreptSessionUtils.encryptSession(url);
        } finally {
            RequestContext.set(current);
        }
    }

    public static String encryptPath(String path) {
        return EncryptUtils.encrypt(null, path);
    }
}
