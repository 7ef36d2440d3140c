// Stand-in for the platform's result of moving an uploaded temp file into the file service.
package kd.bos.cache;

public class TempTransResult {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
