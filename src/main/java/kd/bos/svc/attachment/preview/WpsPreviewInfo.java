/*
 * What a WPS preview or edit link needs to know about one file: its id, the path or URL it is
 * downloaded from, its name and its size in bytes.
 */
package kd.bos.svc.attachment.preview;

public class WpsPreviewInfo {
	private String id;
	private final String downloadUrl;
	private final String name;
	private final long size;

	public WpsPreviewInfo(String id, String downloadUrl, String name, long size) {
		this.id = id;
		this.downloadUrl = downloadUrl;
		this.name = name;
		this.size = size;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}
