// Stand-in for the platform's zip parameters, over zip4j's.
package kd.bos.zip.model;

import kd.bos.zip.model.enums.CompressionLevel;
import kd.bos.zip.model.enums.CompressionMethod;
import kd.bos.zip.model.enums.EncryptionMethod;

public class ZipParameters {
    private final net.lingala.zip4j.model.ZipParameters target = new net.lingala.zip4j.model.ZipParameters();

    public void setCompressionMethod(CompressionMethod method) {
        target.setCompressionMethod(net.lingala.zip4j.model.enums.CompressionMethod.valueOf(method.name()));
    }

    public void setCompressionLevel(CompressionLevel level) {
        target.setCompressionLevel(net.lingala.zip4j.model.enums.CompressionLevel.valueOf(level.name()));
    }

    public void setEncryptFiles(boolean encrypt) {
        target.setEncryptFiles(encrypt);
    }

    public void setEncryptionMethod(EncryptionMethod method) {
        target.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.valueOf(method.name()));
    }

    public void setRootFolderNameInZip(String name) {
        target.setRootFolderNameInZip(name);
    }

    public net.lingala.zip4j.model.ZipParameters toZip4j() {
        return target;
    }
}
