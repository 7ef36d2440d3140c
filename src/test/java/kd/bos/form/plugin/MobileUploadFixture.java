/*
 * Sets up the shared state for the mobile-upload tests and plays the phone side of a scan. reset
 * builds a new request context and stores user 1001 with a phone number. It then saves the
 * attachment server parameters with only the smsauth flag, clears the file-permission parameter
 * and empties both outboxes, so each test starts from the same state. url reads the address shown
 * by a QR page's qrcodeap control, and phone turns that address into a signed-in form.
 */
package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.EncreptSessionUtils;

/** The mobile upload's fixture: the signed-in user with a phone, the sample bill, and a phone that opens a QR URL. */
final class MobileUploadFixture {
    static void reset(boolean smsAuth) {
        // Clearing the context first makes getOrCreate build a new one instead of returning the
        // context left by the previous test.
        RequestContext.set(null);
        RequestContext.getOrCreate();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1001L);
        user.set("phone", "13800000000");
        BusinessDataServiceHelper.table("bos_user").put(1001L, user);
        Map<String, Object> params = new HashMap<>();
        params.put("smsauth", smsAuth);
        SystemParamServiceHelper.savePublicParameter("bos_attachmentserverparam", params);
        // A null value switches the file-permission check off; the permission test sets it to
        // "true" itself.
        SystemParamServiceHelper.setCustomParameter("CHECK_FILE_PERMISSION", null);
        MessageCenterServiceHelper.OUTBOX.clear();
        PushServiceHelper.OUTBOX.clear();
    }

    static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormView.open(p);
    }

    static String url(FormView qr) {
        return (String) qr.getControl("qrcodeap").getMeta().get("url");
    }

    /** A phone scanning the QR code: its token signs it in, the query's form opens with the other values. */
    static FormView phone(String url) {
        Map<String, Object> params = new HashMap<>();
        // Takes the text after the first '?', splits it on '&', then splits each pair at its first
        // '='; values are kept as written, with no URL decoding, e.g.
        // "...?form=bos_mobile_upload&checkId=gs-1" gives form and checkId entries.
        for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
            params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        // kdtoken and form are removed from the map so only the remaining query values reach the
        // phone form as custom params; the session resolved from the token becomes the current
        // request context.
        RequestContext.set(EncreptSessionUtils.resolveToken((String) params.remove("kdtoken")));
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) params.remove("form"));
        p.setCustomParams(params);
        return FormView.open(p);
    }

    static Map<String, Object> file(String name) {
        Map<String, Object> f = new HashMap<>();
        f.put("name", name);
        // Each fake upload carries only a name and a /tempfile/ url, e.g. file("a.jpg") gives
        // {name=a.jpg, url=/tempfile/a.jpg}.
        f.put("url", "/tempfile/" + name);
        return f;
    }
}
