// Stand-in for the platform's privacy center: password-encrypted office documents (poi agile encryption).
package kd.bos.servicehelper.privacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;

public class PrivacyCenterServiceHelper {

    public static void buildEncryptDoc(InputStream in, OutputStream out, String password)
            throws IOException, GeneralSecurityException {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            encryptor.confirmPassword(password);
            try (OutputStream os = encryptor.getDataStream(fs)) {
                IOUtils.copy(in, os);
            }
            fs.writeFilesystem(out);
        }
    }
}
