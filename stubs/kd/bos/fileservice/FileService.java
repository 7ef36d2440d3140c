// Stand-in for the platform's file service contract.
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.TempTransResult;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.recycle.FileDeleteItem;

public interface FileService {
    String upload(FileItem fileItem);

    List<String> upload(FileItem[] fileItems);

    List<TempTransResult> moveTempFile(List<FileItem> persistFileItems);

    String compressPicUpload(FileItem fileItem, long capacity);

    void download(String path, OutputStream out, String userAgent);

    void download(String path, HttpServletResponse servletResponse, String userAgent);

    Map<String, Object> download(String path, String userAgent, String ext);

    InputStream download(String path, Map<String, String> header, Map<String, String> resHeader);

    InputStream getInputStream(String path);

    void delete(String path);

    /** Moves the file to the recycle area and answers its backup path. */
    String delete(FileDeleteItem fileDeleteItem);

    void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent);

    void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent);

    List<String> getForbiddenExtensions();

    List<String> getAllowExtensions();

    int getMaxUploadSize();

    /** The maximum upload size in bytes. */
    default Long maxUploadSize() {
        return (long) getMaxUploadSize();
    }

    String getTicket();

    boolean exists(String path);

    Map<String, Object> preview(String fileName, String path, String userAgent);

    void removePreview(String id);

    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config);

    void deletePreviewCacheWps(String url, Map<String, String> config);

    /** The extension of this service, or null when it has none. */
    default FileServiceExt getFileServiceExt() {
        return null;
    }
}
