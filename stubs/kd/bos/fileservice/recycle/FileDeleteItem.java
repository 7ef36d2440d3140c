// Stand-in for the platform's delete request of the file service (the file goes to the recycle area).
package kd.bos.fileservice.recycle;

public class FileDeleteItem {
    private String path;

    public FileDeleteItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
