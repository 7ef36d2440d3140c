// Stand-in for the platform's keys and values of a preview result map.
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS("status"), RESULT("result"), SUCCESS("success"), ERROR("error"), URL("url");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
