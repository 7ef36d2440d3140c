/*
 * Attachment sources, each with a string code; Unknown, coded "0", is the only one.
 */
package kd.bos.service.attachment;

/**
 * 附件的来源
 */
public enum FileSource {
    Unknown("0");

    private final String code;

    FileSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
