// Stand-in for the platform's multipart parser: the first file of an upload request (commons-fileupload).
package kd.bos.fileservice;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileItemParser {
    private FileItemParser() {
    }

    public static FileItem parseHttpRequest(HttpServletRequest request) throws IOException, FileUploadException {
        List<org.apache.commons.fileupload.FileItem> parts = new ServletFileUpload(new DiskFileItemFactory())
                .parseRequest(request);
        for (org.apache.commons.fileupload.FileItem part : parts) {
            if (!part.isFormField()) {
                String name = part.getName();
                return new FileItem(name, name, part.getInputStream());
            }
        }
        throw new FileUploadException("no file in the request");
    }
}
