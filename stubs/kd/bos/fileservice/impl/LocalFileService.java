// Stand-in for the platform's file server: a file service on the local disk (root folder from the
// setting fileserver.root; the extension class from fileservice.ext.classname).
package kd.bos.fileservice.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.TempTransResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.url.UrlService;

public class LocalFileService implements FileService {
    private final FileServiceExt ext = createExt();

    private static FileServiceExt createExt() {
        String className = System.getProperty("fileservice.ext.classname");
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return (FileServiceExt) Class.forName(className.trim()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("file service extension " + className, e);
        }
    }

    /** The file on disk that holds a stored path. */
    public static File file(String path) {
        String root = System.getProperty("fileserver.root",
                new File(System.getProperty("java.io.tmpdir"), "bos-files").getPath());
        String rel = path == null ? "" : path.replace('\\', '/');
        return new File(root, rel.replaceAll("^/+", ""));
    }

    private static void store(InputStream in, String path) {
        File target = file(path);
        target.getParentFile().mkdirs();
        try {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("uploadFailed", "upload failed: " + path));
        }
    }

    @Override
    public String upload(FileItem fileItem) {
        store(fileItem.getInputStream(), fileItem.getPath());
        return fileItem.getPath();
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        List<String> paths = new ArrayList<>(fileItems.length);
        for (FileItem item : fileItems) {
            paths.add(upload(item));
        }
        return paths;
    }

    @Override
    public List<TempTransResult> moveTempFile(List<FileItem> persistFileItems) {
        List<TempTransResult> results = new ArrayList<>(persistFileItems.size());
        for (FileItem item : persistFileItems) {
            TempTransResult result = new TempTransResult();
            result.setPath(upload(item));
            results.add(result);
        }
        return results;
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        // This stub ignores the capacity and stores the picture as sent, whereas the platform's
        // file service compresses it to fit.
        return upload(fileItem);
    }

    private InputStream content(String path, String userAgent) {
        InputStream in = getInputStream(path);
        return ext == null ? in : ext.beforeWriteToResponse(path, in, userAgent);
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        try (InputStream in = content(path, userAgent)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("downloadFailed", "download failed: " + path));
        }
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        try {
            attachmentHeaders(servletResponse, file(path).getName());
            download(path, servletResponse.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("downloadFailed", "download failed: " + path));
        }
    }

    private static void attachmentHeaders(HttpServletResponse response, String fileName) throws IOException {
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                "attachment;filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
    }

    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("fileName", file(path).getName());
        result.put(PreviewParams.RESULT.getEnumName(), content(path, userAgent));
        return result;
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        if (resHeader != null) {
            resHeader.put("Content-Length", String.valueOf(file(path).length()));
        }
        return content(path, header == null ? null : header.get("User-Agent"));
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("fileNotFound", "file not found: " + path));
        }
    }

    @Override
    public void delete(String path) {
        file(path).delete();
    }

    @Override
    public String delete(FileDeleteItem fileDeleteItem) {
        String path = fileDeleteItem.getPath();
        File source = file(path);
        if (!source.exists()) {
            return "";
        }
        String backupPath = "/recycle/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + "/" + source.getName();
        File target = file(backupPath);
        target.getParentFile().mkdirs();
        try {
            Files.move(source.toPath(), target.toPath());
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("deleteFailed", "delete failed: " + path));
        }
        return backupPath;
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            zipFiles(zip, "", request.getFiles(), userAgent);
            zipDirs(zip, "", request.getDirs(), userAgent);
            zip.finish();
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("downloadFailed", "batch download failed"));
        }
    }

    private void zipDirs(ZipOutputStream zip, String prefix, BatchDownloadRequest.Dir[] dirs, String userAgent)
            throws IOException {
        if (dirs == null) {
            return;
        }
        for (BatchDownloadRequest.Dir dir : dirs) {
            if (dir != null) {
                String name = prefix + dir.getName() + "/";
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
                zipFiles(zip, name, dir.getFiles(), userAgent);
                zipDirs(zip, name, dir.getDirs(), userAgent);
            }
        }
    }

    private void zipFiles(ZipOutputStream zip, String prefix, BatchDownloadRequest.File[] files, String userAgent)
            throws IOException {
        if (files == null) {
            return;
        }
        for (BatchDownloadRequest.File f : files) {
            if (f != null) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream in = content(f.getUrl(), userAgent)) {
                    IOUtils.copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        try {
            attachmentHeaders(servletResponse, "download.zip");
            batchDownload(request, servletResponse.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("downloadFailed", "batch download failed"));
        }
    }

    private static List<String> listSetting(String key) {
        String value = System.getProperty(key, "");
        return value.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return listSetting("fileserver.forbiddenExtensions");
    }

    @Override
    public List<String> getAllowExtensions() {
        return listSetting("fileserver.allowExtensions");
    }

    @Override
    public int getMaxUploadSize() {
        return Integer.getInteger("fileserver.maxUploadSize", 100 * 1024 * 1024);
    }

    @Override
    public String getTicket() {
        return UUID.randomUUID().toString();
    }

    @Override
    public boolean exists(String path) {
        return file(path).isFile();
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        Map<String, Object> result = new HashMap<>(4);
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.URL.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), UrlService.getAttachmentDownloadUrl(path));
        return result;
    }

    @Override
    public void removePreview(String id) {
        // previews are plain download URLs: nothing is cached
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return preview(fileName, path, userAgent);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return preview(fileName, path, userAgent);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config) {
        return preview(fileName, path, userAgent);
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {
        // nothing is cached
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
