/*
 * Stores files through a wrapped FileService while recording each file as an attachment row whose
 * number can stand in for the storage path. Uploads and temp-file moves first store bytes in the
 * target, then save metadata through AttachManageService and start a background task that fills in
 * size and MD5 digest. Reads, downloads, previews and batch downloads turn a number into the
 * stored path through getFilePath before delegating, and pass through any value that is not a
 * known number. isEnablePathMaping decides whether callers get back attachment numbers or raw
 * storage paths. Deletes check how many records share a stored file before removing anything.
 */
package kd.bos.service.attachment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.manage.AttachIdentify;
import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.AttachmentManageUtils;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.attachment.recover.AttachmentDeleteInfo;
import kd.bos.attachment.recover.AttachmentRecoveryUtils;
import kd.bos.attachment.recover.FileDeleteItemExt;
import kd.bos.cache.TempTransResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.recycle.FileDeleteItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;

public class AttachFileService implements FileService {
    private int MAX_MEN_SIZE = 300 * 1024 * 1024;
    /**
     * Wrapped storage service that holds the actual bytes; every storage operation ends up here,
     * always with a resolved path rather than an attachment number.
     */
    protected FileService targetService;
    /**
     * Keeps attachment metadata: it saves rows and returns their numbers, maps numbers back to
     * paths, and reports how many records share one stored file.
     */
    protected AttachManageService attachManageService;
    private static final Log log = LogFactory.getLog(AttachFileService.class);
    /**
     * Obtained once when the class loads and shared by all instances; only consulted to decide
     * whether path mapping is on.
     */
    protected static IAttachmentService attachmentService = ServiceFactory.getService(IAttachmentService.class);

    static {
        // Makes sure the JVM temp directory exists when the class loads; the result of mkdirs is
        // not checked.
        File file = new File(System.getProperty("java.io.tmpdir"));
        if(!file.exists()){
            file.mkdirs();
        }
    }

    /**
     * 附件中心是否启用
     */
    public static boolean enableAttachmentCenter() {
    	return AttachmentManageUtils.enableAttachmentCenter();
    }

    public AttachFileService(FileService targetService, AttachManageService attachManageService) {
        this.targetService = targetService;
        this.attachManageService = attachManageService;
    }

    public FileService getTargetService() {
        return targetService;
    }

    @Override
    public String upload(FileItem fileItem) {
        // Wraps the single item in an array so it gets the same rollback, metadata and digest
        // handling as a batch; the first returned value belongs to this item.
        FileItem[] fileItems = new FileItem[1];
        fileItems[0] = fileItem;
        List<String> attachNos = upload(fileItems);
        return attachNos.get(0);
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        // Stays null until the target upload succeeds, so the catch block removes stored files
        // only when some were actually written.
        List<String> paths = null;
        List<AttachInfo> attachInfos = new ArrayList<>(fileItems.length);
        List<String> attachNos;
        try {
            //属性准备
            for (int i = 0; i < fileItems.length; i++) {
                FileItem fileItem = fileItems[i];
                AttachInfo attachInfo = createAttach(fileItem);
                InputStream inputStream = fileItem.getInputStream();
                // The size is read before the target consumes the stream; the background digest
                // task may later replace it with a size read back from storage.
                int available = inputStream.available();
                attachInfo.setSize(available);
                attachInfos.add(attachInfo);
            }
            // The returned paths must match fileItems in count and order, because the next loop
            // pairs them by index.
            paths = targetService.upload(fileItems);
            //路径准备
            for (int i = 0; i < fileItems.length; i++) {
                attachInfos.get(i).setPath(paths.get(i));
            }

            //插入attachment表并获取编号
            attachNos = attachManageService.saveAttach(attachInfos);
            // Runs only after the rows are saved, because the background task loads them by these
            // numbers.
            computeMd54Save(fileItems, attachNos);
        } catch (Throwable throwable) {
            // On any failure after storage, each stored file is removed directly from the target,
            // without touching metadata. A failed removal is only logged, so the remaining paths
            // are still tried before the original error is rethrown wrapped.
            if (paths != null) {
                for (String path : paths) {
                    try {
                        targetService.delete(path);
                    } catch (Exception ignore) {
                        log.error(ignore);
                    }
                }
            }
            throw new AttachFileException(throwable);
        } finally {
            // Items are closed on both success and failure, so callers must not reuse their
            // streams afterwards.
            for (FileItem fileItem : fileItems) {
                fileItem.close();
            }
        }
        // Extensions are collected in upload order so that image mapping can append them to the
        // matching numbers.
        List<String> fileExts = attachInfos.stream().map(AttachInfo::getExt).collect(Collectors.toList());
        return getReturnUpload(attachNos, paths, fileExts);
    }

    @Override
    public List<TempTransResult> moveTempFile(List<FileItem> persistFileItems) {
        // A null or empty list returns a new empty list without calling the target.
        if(CollectionUtils.isNotEmpty(persistFileItems)){
            List<AttachInfo> attachInfos = new ArrayList<>(persistFileItems.size());
            // The move runs outside the try, so its own failure propagates unwrapped, and a later
            // metadata failure does not undo the move.
            List<TempTransResult> tempTransResults = targetService.moveTempFile(persistFileItems);
            List<String> attachNos;
            try {
                for (int i = 0; i < persistFileItems.size(); i++) {
                    FileItem fileItem = persistFileItems.get(i);
                    TempTransResult tempTransResult = tempTransResults.get(i);
                    AttachInfo attachInfo = createAttach(fileItem);
                    attachInfo.setPath(tempTransResult.getPath());
                    attachInfos.add(attachInfo);
                }
                //插入attachment表并获取编号
                attachNos = attachManageService.saveAttach(attachInfos);
                computeMd54Save(persistFileItems.toArray(new FileItem[0]), attachNos);
            } catch (Throwable throwable) {
                throw new AttachFileException(throwable);
            }
            // 编号数量与转存结果数量不一致时，直接返回转存结果
            if(attachNos.size() != tempTransResults.size()){
                return tempTransResults;
            }
            return getReturnUpload(attachNos, tempTransResults);
        }
        return new ArrayList<>();
    }

    /**
     * With mapping on, this overwrites each result's path with its attachment number in place and
     * returns the same list the target produced, paired by index.
     */
    private List<TempTransResult> getReturnUpload(List<String> attachNos, List<TempTransResult> tempTransResults) {
        if(!isEnablePathMaping()){
            return tempTransResults;
        }
        for (int i = 0; i < tempTransResults.size(); i++) {
            tempTransResults.get(i).setPath(attachNos.get(i));
        }
        return tempTransResults;
    }

    /**
     * 计算文件摘要，并存储到附件入库后的数据
     * @param fileItems
     * @param attachNos
     */
    private void computeMd54Save(FileItem[] fileItems, List<String> attachNos){
        // The work runs on a shared pool under ATTACHMENT_COMMON_TASK and the caller never waits
        // for it, so a row's size and identify may be updated some time after the upload returns.
        SvcThreadPools.execute(() -> {
            Map<String, String> attachNumber2md5Map = new HashMap<>(attachNos.size());
            Map<String,Integer> attachNumber2SizeMap = new HashMap<>(attachNos.size());
            for (int i = 0; i < attachNos.size(); i++) {
                FileItem fileItem = fileItems[i];
                // Only FileItemExt items that ask for a digest get an entry. Rows for other items
                // keep their stored size and identify.
                if (fileItem instanceof FileItemExt) {
                    FileItemExt fileItemExt = (FileItemExt) fileItem;
                    if (fileItemExt.isComputeDigest()) {
                        String attachNo = attachNos.get(i);
                        // The key here is an attachment number; getInputStream resolves it through
                        // getFilePath, so the content is read back from storage rather than from
                        // the item.
                        try (InputStream inputStream = getInputStream(attachNo)) {
                            // 重新赋值文件大小
                            int available = inputStream.available();
                            attachNumber2SizeMap.put(attachNo, available);

                            String md5 = DigestUtils.md5Hex(inputStream);
                            attachNumber2md5Map.put(attachNo, md5);
                        } catch (IOException e) {
                            // A failed read stores an empty digest, which the update step treats
                            // as nothing to write.
                            attachNumber2md5Map.put(attachNo, "");
                            log.error("计算文件摘要失败：",e);
                        }
                    }
                }
            }
            //保存文件摘要到附件
            QFilter qFilter = new QFilter("number", "in", attachNos);
            QFilter[] qFilters = new QFilter[] {qFilter};
            // Rows are loaded by the number list, so any number not found simply contributes
            // nothing.
            Map<Object, DynamicObject> attachMap = BusinessDataServiceHelper.loadFromCache("bos_svc_attachment", qFilters);
            List<DynamicObject> attachList = new ArrayList<>(attachMap.values());
            boolean needUpdateFlag = false;
            for (DynamicObject attachDyn : attachList) {
                String number = attachDyn.getString("number");
                if (StringUtils.isEmpty(number)) {
                    continue;
                }
                String md5 = attachNumber2md5Map.get(number);
                // 重新赋值文件大小
                Integer size = attachNumber2SizeMap.get(number);
                String identify = attachDyn.getString("identify");
                // Rows without a freshly read size fall back to their stored size. The size is set
                // on every row, but the rows are saved only when at least one identify changes.
                // For example, with two rows where only one gains a digest, both are saved with
                // their sizes.
                if(size == null){
                    size = attachDyn.getInt("size");
                }
                attachDyn.set("size", size.longValue());
                // A non-empty identify already on the row is never overwritten.
                if (StringUtils.isNotEmpty(md5) && StringUtils.isEmpty(identify)) {
                    attachDyn.set("identify", md5);
                    needUpdateFlag = true;
                }
            }
            if(needUpdateFlag) {
                OperateOption option = OperateOption.create();
                // Passes updateModifyDate as "false" to the save service with this background
                // update.
                option.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(attachList.toArray(new DynamicObject[0]), option);
            }
        }, SvcTaskType.ATTACHMENT_COMMON_TASK);
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        String path = null;
        // This is the single-file path for compressed pictures: one stored file, one row, and no
        // digest task.
        AttachInfo attachInfo = createAttach(fileItem);
        String attachNo;
        try {
            // 压缩图片保存附件管理
            InputStream inputStream = fileItem.getInputStream();
            // The size comes from the stream before the target compresses it, so it records the
            // incoming stream rather than the compressed result.
            int available = inputStream.available();
            attachInfo.setSize(available);

            path = targetService.compressPicUpload(fileItem, capacity);
            attachInfo.setPath(path);
            attachNo = attachManageService.saveAttach(attachInfo);
        } catch (Throwable throwable) {
            // Only a non-blank stored path is removed on failure; the removal error is logged and
            // the original cause is rethrown wrapped.
            try {
                if (StringUtils.isNotBlank(path)) {
                    targetService.delete(path);
                }
            } catch (Exception ignore) {
                log.error(ignore);
            }
            throw new AttachFileException(throwable);
        } finally {
            fileItem.close();
        }
        return getReturnUpload(attachNo, path, attachInfo.getExt());
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        // All download variants accept either an attachment number or a raw path, because
        // getFilePath falls back to the input.
        String attachPath = getFilePath(path);
        targetService.download(attachPath, out, userAgent);
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        String attachPath = getFilePath(path);
        targetService.download(attachPath, servletResponse, userAgent);
    }

    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        String attachPath = getFilePath(path);
        return targetService.download(attachPath, userAgent, ext);
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        String attachPath = getFilePath(path);
        return targetService.download(attachPath, header, resHeader);
    }

    @Override
    public InputStream getInputStream(String path) {
        String attachPath = getFilePath(path);
        return targetService.getInputStream(attachPath);
    }

    @Override
    public void delete(String path) {
        // Wrapping the path makes a plain delete go through the reference-count and recovery logic
        // below; the backup path is discarded.
        FileDeleteItem fileDeleteItem = new FileDeleteItemExt(path);
        delete(fileDeleteItem);
    }

    /**
     * 此方法的返回值用于记录已删除的文件在备份区的目录与文件名
     * @param fileDeleteItem
     * @return
     */
    @Override
    public String delete(FileDeleteItem fileDeleteItem) {
        AttachIdentify attachIdentify = attachManageService.getAttachIdentify(fileDeleteItem.getPath());
        // A count above one means other records still share the stored file, so nothing is removed
        // and "" is returned. For example, a count of 2 returns "" immediately.
        if (attachIdentify.getCount() <= 1) {
            // When the target is the class named here, the metadata and the file are removed
            // directly, with no backup path and no recovery record.
            if(StringUtils.equals(getTargetService().getClass().getName(), "kd.bos.fileservice.impl.ImageFileService")){
                attachManageService.deleteAttachInfo(attachIdentify);
                targetService.delete(attachIdentify.getPath());
                return "";
            }
            // The item is pointed at the resolved storage path before the target sees it.
            fileDeleteItem.setPath(attachIdentify.getPath());
            // Plain items are rewrapped so that the recovery-specific fields exist.
            if(!(fileDeleteItem instanceof FileDeleteItemExt)){
                fileDeleteItem = new FileDeleteItemExt(fileDeleteItem.getPath());
            }
            FileDeleteItemExt fileDeleteItemExt = (FileDeleteItemExt) fileDeleteItem;
            String backupPath = "";
            // For a record-only delete, the metadata and the file are kept and the backup path
            // stays "", but the deletion is still recorded below.
            if(!fileDeleteItemExt.isOnlyRecord()) {
                attachManageService.deleteAttachInfo(attachIdentify);
                backupPath = targetService.delete(fileDeleteItem);
            }
            AttachmentDeleteInfo attachmentDeleteInfo = fileDeleteItemExt.getAttachmentDeleteInfo();
            if(attachmentDeleteInfo == null){
                attachmentDeleteInfo = new AttachmentDeleteInfo();
                fileDeleteItemExt.setAttachmentDeleteInfo(attachmentDeleteInfo);
            }
            // The delete info is given the attachment's metadata and the backup path returned by
            // the target.
            attachmentDeleteInfo.setAttachManageInfo(attachIdentify.getAttachInfo());
            attachmentDeleteInfo.setBackupPath(backupPath);
            AttachmentRecoveryUtils.recordDeleteAttachmentsInfo((FileDeleteItemExt) fileDeleteItem);
            return backupPath;
        }
        return "";
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        // Request URLs are rewritten in place before delegation; a failure while rewriting is only
        // logged, so the request may go out partly translated.
        handBatchDownloadRequest(request);
        targetService.batchDownload(request, out, userAgent);
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        handBatchDownloadRequest(request);
        targetService.batchDownload(request, servletResponse, userAgent);
    }

    @Override
    public List<String> getForbiddenExtensions() {
        // Extension lists, the size limit and the ticket are passed through from the target with
        // no translation.
        return targetService.getForbiddenExtensions();
    }

    @Override
    public List<String> getAllowExtensions() {
        return targetService.getAllowExtensions();
    }

    @Override
    public int getMaxUploadSize() {
        return targetService.getMaxUploadSize();
    }

    @Override
    public String getTicket() {
        return targetService.getTicket();
    }

    @Override
    public boolean exists(String path) {
        String attachPath = getFilePath(path);
        return targetService.exists(attachPath);
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        String attachPath = getFilePath(path);
        return targetService.preview(fileName, attachPath, userAgent);
    }

    @Override
    public void removePreview(String id) {
        // Preview ids go through the same number-to-path resolution as downloads.
        id = getFilePath(id);
        targetService.removePreview(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        String attachPath = getFilePath(path);
        return targetService.previewFromCache(fileName, attachPath, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        String attachPath = getFilePath(path);
        return targetService.previewWPS(fileName, attachPath, userAgent, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        path = getFilePath(path);
        return targetService.previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }
    
	@Override
	public void deletePreviewCacheWps(String url, Map<String, String> config) {
		url = getFilePath(url);
        targetService.deletePreviewCacheWps(url, config);
	}

  public void deletePreviewWps(String path, Map<String, String> config) {
    path = getFilePath(path);
    targetService.deletePreviewCacheWps(path, config);
  }

    private AttachInfo createAttach(FileItem fileItem) {
        AttachInfo attachInfo = new AttachInfo();
        String path = fileItem.getPath();
        // The extension is the text after the last dot of the item's path. "a/b.pdf" gives "pdf";
        // a path with no dot gives lastIndexOf -1, so the whole path is used.
        String fileExt = path.substring(path.lastIndexOf(".") + 1);
        attachInfo.setName(fileItem.getFileName());
        attachInfo.setExt(fileExt);
        attachInfo.setPath(fileItem.getPath());
        attachInfo.setBizAppId(fileItem.getAppId());
        // A one-space placeholder identify; the background digest task may fill in the MD5 later.
        attachInfo.setIdentify(" ");
        // Only FileItemExt supplies source, org and status; other items are marked with the
        // Unknown source code.
        if (fileItem instanceof FileItemExt) {
            FileItemExt fileItemExt = (FileItemExt) fileItem;
            attachInfo.setSource(fileItemExt.getSource().getCode());
            attachInfo.setOrgId(fileItemExt.getOrgId());
            attachInfo.setStatus(fileItemExt.getAttachStatus());
        } else {
            attachInfo.setSource(FileSource.Unknown.getCode());
        }
        return attachInfo;
    }

    /**
     * 根据编号获取路径
     *
     * @param path
     * @return
     */
    private String getFilePath(String path) {
        // A null lookup means the value is not a known attachment number, so it is returned
        // unchanged; this is what lets every caller pass either form.
        String attachPath = attachManageService.getAttachPath(path);
        if (attachPath == null) {
            attachPath = path;
        }
        return attachPath;
    }
    
    private boolean isEnablePathMaping() {
    	// Mapping is off unless the target has an extension. A FilePathService extension follows
    	// isEncrptyPath, an extension whose class name matches the image path service follows
    	// isImageEncrptyPath, and any other extension leaves mapping off.
    	FileServiceExt fileServiceExt = targetService.getFileServiceExt();
    	if(fileServiceExt == null) {
    		return false;
    	}
    	  if(fileServiceExt instanceof FilePathService) {
    		  return attachmentService.isEncrptyPath();
    	  }else if("kd.bos.service.image.ImageFilePathService".equals(fileServiceExt.getClass().getName())) {
    		  return attachmentService.isImageEncrptyPath();
    	  }
    	return false;
    }
    
    /**
     * 获取上传后的真实路径
     * 
     * @param attachNo
     * @param attachPath
     * @param fileExt
     * @return
     */
    private String getReturnUpload(String attachNo, String attachPath, String fileExt) {
    	// With mapping off, callers get the storage path. With an ImageManageService they get
    	// number plus extension, so number N with ext "png" returns "N.png". Otherwise they get
    	// the bare number.
    	if(!isEnablePathMaping()) {
    		return attachPath;
    	}
    	if(attachManageService instanceof ImageManageService) {
    		return attachNo + "." + fileExt;
    	}
    	return attachNo;
    }

    /**
     * This is the list form of the method above; all three lists must be index-aligned and the
     * same length as attachNos.
     */
    private List<String> getReturnUpload(List<String> attachNos, List<String> attachPaths, List<String> fileExts) {
    	if(!isEnablePathMaping()) {
    		return attachPaths;
    	}
    	if(attachManageService instanceof ImageManageService) {
    		List<String> returnUpload = new ArrayList<>(attachNos.size());
    		for (int i = 0; i < attachNos.size(); i++) {
    			returnUpload.add(attachNos.get(i) + "." + fileExts.get(i) );
			}
    		return returnUpload;
    	}
    	return attachNos;
    }

    /**
     * 处理批量下载方法
     * @param request
     */
    private void handBatchDownloadRequest(BatchDownloadRequest request) {
        try {
            BatchDownloadRequest.Dir[] dirs = request.getDirs();
            BatchDownloadRequest.File[] files = request.getFiles();

            // 处理目录，每一个目录递归调用该方法
            handBatchDirs(dirs);
            // 处理文件
            handBatchFiles(files);
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void handBatchDirs(BatchDownloadRequest.Dir[] dirs) {
        // A null or empty array ends that branch of the recursion, and null entries are skipped.
        if (dirs == null || dirs.length < 1) {
            return;
        }
        for (BatchDownloadRequest.Dir dir : dirs) {
            if(dir != null){
                BatchDownloadRequest.Dir[] childDirs = dir.getDirs();
                BatchDownloadRequest.File[] files = dir.getFiles();
                handBatchFiles(files);
                handBatchDirs( childDirs);
            }
        }
    }

    private void handBatchFiles(BatchDownloadRequest.File[] files) {
        if (files == null || files.length < 1) {
            return;
        }

        // Null entries are skipped. Each URL is replaced in place by its resolved path, or left as
        // is when it is not a known number.
        for (BatchDownloadRequest.File file : files) {
            if(file == null){
                continue;
            }
            String path = file.getUrl();
            String realFilePath = getFilePath(path);
            file.setUrl(realFilePath);
        }
    }
}
