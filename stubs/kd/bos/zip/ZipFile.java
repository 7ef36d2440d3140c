// Stand-in for the platform's zip file, over zip4j.
package kd.bos.zip;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;

public class ZipFile {
    private final net.lingala.zip4j.ZipFile target;

    public ZipFile(File file, char[] password) {
        this.target = new net.lingala.zip4j.ZipFile(file, password);
    }

    public void setCharset(Charset charset) {
        target.setCharset(charset);
    }

    public void addFile(File file, ZipParameters parameters) throws ZipException {
        try {
            target.addFile(file, parameters.toZip4j());
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e);
        }
    }
}
