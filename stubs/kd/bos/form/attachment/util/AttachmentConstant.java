// Stand-in for the platform's attachment constants (page-cache and cache keys of uploads).
package kd.bos.form.attachment.util;

public class AttachmentConstant {
    /** Page-cache key: the entry row of the attachment field the upload belongs to. */
    public static final String REDIS_KEY_ATTACHMENT_EDIT_ROW = "attachment_edit_row";
    /** Page-cache key: the parent entry row of that attachment field. */
    public static final String REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW = "attachment_edit_parent_row";
    /** Page-cache key: the JSON list of files a phone pushed to the page. */
    public static final String CACHE_KEY_SYNC_ATTACH = "sync_attach";
    /** Cache key prefix (followed by the page id) of a mobile upload SMS code. */
    public static final String REDIS_KEY_AUTH_CODE = "attachment_auth_code_";

    private AttachmentConstant() {
    }
}
