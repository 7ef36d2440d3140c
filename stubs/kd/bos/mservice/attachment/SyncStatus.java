// Stand-in for the platform's sync status of bill file mappings.
package kd.bos.mservice.attachment;

public enum SyncStatus {
    Success("1");

    private final String value;

    SyncStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
