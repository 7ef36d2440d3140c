// Stand-in for the platform's attachment field types.
package kd.bos.mservice.attachment;

public enum FieldType {
    AttachmentPanel("1"), AttachmentEdit("2"), Single("0");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
