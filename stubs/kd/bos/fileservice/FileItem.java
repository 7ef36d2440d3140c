// Stand-in for the platform's file item: one file handed to the file service (name, storage path, stream).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

public class FileItem {
    private String fileName;
    private String path;
    private InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getAppId() {
        return null; // no app is set on a file item here
    }

    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignore) {
                // closing is best effort
            }
        }
    }
}
