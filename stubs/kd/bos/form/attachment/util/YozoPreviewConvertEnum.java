// Stand-in for the platform's Yozo convert types (the convertType of a preview request).
package kd.bos.form.attachment.util;

public enum YozoPreviewConvertEnum {
    /** Office documents in high definition. */
    YOZO_PREVIEW_DOC_CONVERT(0),
    /** Any document as plain HTML. */
    YOZO_PREVIEW_HTML_CONVERT(1),
    YOZO_PREVIEW_PDF_CONVERT(20);

    private final int code;

    YozoPreviewConvertEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
