/*
 * The file block WPS expects back after saving an edited file.
 */
package kd.bos.svc.attachment.wps.dto;

/**
 * All fields are final and set once in the constructor, so an instance cannot change after it is
 * built.
 */
public class WpsFileInfo {
    private final String id;
    private final String name;
    /**
     * version is a boxed Integer and may be null, whereas size is a primitive long and always has
     * a value.
     */
    private final Integer version;
    private final long size;
    private final String download_url;

    public WpsFileInfo(String id, String name, Integer version, long size, String download_url) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.size = size;
        this.download_url = download_url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public String getDownload_url() {
        return download_url;
    }
}
