/*
 * Builds WPS online preview and edit URLs for attachments and keeps the per-session file info that
 * the WPS callbacks read back later. createWpsPreViewUrl resolves a path to a name, id and size
 * through queryBillFillMapping, using the temp-file cache, the bos_bill_file_mapping table or a
 * fallback derived from the path. convertBillFillMapping then stores a JSON file/user description
 * in wpsOldCallbackFileInfo under a random UUID, and createWpsPreViewUrl signs the parameters and
 * returns an encrypted URL whose _w_id is that UUID. getFileInfoById serves that JSON back by
 * UUID. saveFileAndSendMessage stores an edited stream as a temp file, sends a notification and
 * records the edit, while the version helpers keep a per-attachment counter in
 * bos_attachment_version.
 */
package kd.bos.svc.attachment.preview;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.attachment.service.ThirdPreviewAndEditServiceFactory;
import kd.bos.svc.attachment.service.args.SaveEditFileArgs;
import kd.bos.svc.attachment.wps.dto.WpsFileInfo;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.AttachmentUtil;

import org.apache.commons.lang3.StringUtils;

public class WpsPreviewHandle { 
    /**
     * Only read here: getWpsPreviewInfoByTempFile looks up entries keyed FileInfo: plus the temp
     * file id and expects a JSON map with uid, name and size.
     */
    private static DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));
    /**
     * Holds the callback JSON built by convertBillFillMapping under PREVIEW or EDIT plus a UUID;
     * getFileInfoById must use the same prefixes and lifetimes to find and refresh it.
     */
    private static final DistributeSessionlessCache wpsOldCallbackFileInfo = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("wpsOldCallbackFileInfo", new DistributeCacheHAPolicy(true, true));
	private static Log log = LogFactory.getLog(WpsPreviewHandle.class);

    // fileType单字母类型映射关系
	private final static Map<String, Set<String>> fileTypeMapping = new HashMap<>(4);
    static {
    	String[] wFileTypes = "doc,dot,wps,wpt,docx,dotx,docm,dotm,rtf,txt,xml,mhtml,mht,html,htm,uof".split(",");
        Set<String> wSet = new HashSet<>(Arrays.asList(wFileTypes));
        fileTypeMapping.put("w", wSet);
        String[] sFileTypes = "xls,xlt,et,xlsx,xltx,csv,xlsm,xltm,ett".split(",");
        Set<String> sSet = new HashSet<>(Arrays.asList(sFileTypes));
        fileTypeMapping.put("s", sSet);
        String[] pFileTypes = "ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps,pot".split(",");
        Set<String> pSet = new HashSet<>(Arrays.asList(pFileTypes));
        fileTypeMapping.put("p", pSet);
        String[] fFileTypes = "pdf".split(",");
        Set<String> fSet = new HashSet<>(Arrays.asList(fFileTypes));
        fileTypeMapping.put("f", fSet);
    }
    
	/**
	 * 根据wps的预览信息返回wps预览地址
	 * @param path
	 * @param previewSetting
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> createWpsPreViewResult(String path, Map<String, Object> previewSetting) throws Exception {
        return createWpsPreViewResult(path, previewSetting, new Watermark());
    }
    
	public static Map<String, Object> createWpsPreViewResult(String path, Map<String, Object> previewSetting, Watermark watermark) throws Exception {
        // Missing settings become empty strings, which are then stringified into the URL and the
        // signing key as they are.
        Object appId = previewSetting.getOrDefault("wps.appid", "");
        Object appSecret = previewSetting.getOrDefault("wps.appsecret", "");
        String wpsPreviewUrl = createWpsPreViewUrl(path, appId, appSecret, false, "", watermark);
        Map<String, Object> resultMap = new HashMap<String, Object>(2);
        resultMap.put("status", "success");
        resultMap.put("url", wpsPreviewUrl);
        resultMap.put("support", true);
        // createWpsPreViewUrl returns this marker before any encryption, so a plain string
        // comparison is enough to detect an unsupported type.
        if ("NOTSUPPORT".equals(wpsPreviewUrl)) {
        	resultMap.put("status", "error");
        	resultMap.put("support", false);
        }
        return resultMap;
    }
    
	/**
	 * 该方法保证appId和appSecret一致即可，若想传递更多的用户信息请在CustomParam中传递。
	 * 
	 * @param path
	 * @param appId
	 * @param appSecret
	 * @param isEdit
	 * @param rootPageId
	 * @param watermark
	 * @return
	 * @throws Exception
	 */
	protected static String createWpsPreViewUrl(String path, Object appId, Object appSecret, boolean isEdit, String rootPageId, Watermark watermark) throws Exception {
		// 查询文件表获取真正的文件名
		WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
		// The name may come from the mapping table, the temp-file cache or the last path segment,
		// depending on which lookup in queryBillFillMapping succeeded.
		String fileName = wpsPreviewInfo.getName();
		log.debug("createWpsPreViewUrl get filename is:" + fileName);
		// Takes the text after the last dot, so report.final.docx gives docx; a name with no dot
		// yields the whole name, because lastIndexOf returns -1 and the substring starts at 0.
		String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
		// Only read-only previews are limited to the supported list; edit requests always go on to
		// build a URL.
		if (!isEdit && !supportWpsPreview(fileType)) {
			return "NOTSUPPORT";
		}
		// 缓存文件信息，供回调获取信息用
		String wpsFileInfoId = convertBillFillMapping(wpsPreviewInfo,isEdit,watermark);
		// The attachment id becomes the URL path segment after the type letter, while the cache
		// UUID travels as _w_id.
		String attPkId = wpsPreviewInfo.getId();
		String type = getFileType(fileName);

		Map<String, String> paramMap = new HashMap<>(2);
		paramMap.put("_w_appid", String.valueOf(appId));
		paramMap.put("_w_id", wpsFileInfoId);
		// Custom parameters are fetched for the current edit or preview mode. Only pieces whose
		// key contains _w_ and that split into exactly one key and one value join the signed map;
		// for example, &_w_tid=5&lang=zh signs _w_tid=5 but not lang.
		String customParam = ParamUtil.getParamByType("2", !isEdit);
		if (null != customParam && customParam.contains("_w_")) {
			String[] customParamArray = customParam.split("&");
			for (String oneParam : customParamArray) {
				if (StringUtils.isEmpty(oneParam)) {
					continue;
				}
				if (oneParam.contains("_w_")) {
					String[] oneParamSplit = oneParam.split("=");
					if (oneParamSplit.length == 2 && oneParamSplit[0].contains("_w_")) {
						paramMap.put(oneParamSplit[0], oneParamSplit[1]);
					}
				}
			}
		}
		// For edits the file name is both signed and appended (URL-encoded) to the query, so the
		// signed map and the decoded query string carry the same _w_fname.
		if (isEdit) {
			paramMap.put("_w_fname", fileName);
		}
		// 生成签名
		String signature = WpsPerviewSignture.getSignature(paramMap, String.valueOf(appSecret));
		// The signature covers only the map entries; isPreview and the p page id are appended
		// afterwards and are not part of it.
		String isPreview = isEdit ? "0" : "1";
		String wpsPreviewUrl = "https://wwo.wps.cn/office/" + type + "/" + attPkId + 
				"?" + "_w_appid" + "=" + appId + 
				"&" + "_w_id" + "=" + wpsFileInfoId
				+ "&" + "_w_signature" + "=" + signature 
				+ "&" + "isPreview" + "=" + isPreview;

		if (isEdit) {
			wpsPreviewUrl = wpsPreviewUrl + "&p=" + rootPageId + "&_w_fname=" + URLEncoder.encode(fileName, "UTF-8");
		}
		// 拼接自定义参数
		if (StringUtils.isNotBlank(customParam)) {
			// The whole custom string is appended verbatim, including pieces that were not signed,
			// so it has to start with its own & separator; the empty first piece this produces is
			// skipped by the split loop above.
			wpsPreviewUrl = wpsPreviewUrl + customParam;
		}
		// Callers receive only the encrypted form of the assembled URL.
		return AttachmentServiceHelper.getEncreptURL(wpsPreviewUrl);
	}

	/**
	 * @param fileName 文件名
	 * @return
	 */
	protected static String getFileType(String fileName) {
		// Extracts the extension the same way as createWpsPreViewUrl; it is empty only when the
		// name ends with a dot, and that case and any unknown extension both default to w.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

		if (StringUtils.isEmpty(fileExt)) {
			return "w";
		}
		
		for(Map.Entry<String, Set<String>> entry : fileTypeMapping.entrySet()){
			// Lower-cases with a fixed locale, so Budget.XLSX maps to s whatever the server's
			// default locale is.
			if (entry.getValue().contains(fileExt.toLowerCase(Locale.ENGLISH))) {
				return entry.getKey();
			}
		}
		return "w";
	}

	/**
	 * description : 附件信息分解
	 * @param wpsPreviewInfo 附件预览信息
	 * @param isEdit
	 * @return
	 */
	protected static String convertBillFillMapping(WpsPreviewInfo wpsPreviewInfo, boolean isEdit, Watermark watermark) {
		Map<String, Object> resultMap = new HashMap<>(16);
		Map<String, Object> fileMap = new HashMap<>(16);
		Map<String, Object> userMap = new HashMap<>(16);

		// The user id and name come from the current request context and fill both the file's
		// creator/modifier fields and the user block.
		RequestContext requestContext = RequestContext.get();
		String userId = requestContext.getUserId();
		String userName = requestContext.getUserName();
		long now = getSecondTimestamp();
		String id = wpsPreviewInfo.getId();
		fileMap.put("id", id);
		fileMap.put("name", wpsPreviewInfo.getName());
		// The version is the seconds clock at build time, so each new preview or edit session
		// presents a fresh version to WPS.
		fileMap.put("version", getSecondTimestamp());// 以当前时间戳作为版本号
		fileMap.put("size", wpsPreviewInfo.getSize());
		fileMap.put("creator", userId);
		fileMap.put("create_time", now);
		fileMap.put("modifier", userId);
		fileMap.put("modify_time", now);
		String attUrl = wpsPreviewInfo.getDownloadUrl();
		// Temp-file links are kept as given and only get the guest parameter; other paths are
		// encoded and made absolute first.
		if(wpsPreviewInfo.getDownloadUrl() != null && wpsPreviewInfo.getDownloadUrl().contains("tempfile/download.do?configKey")) {
			attUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(attUrl);
		} else {
			attUrl = AttachmentUtil.encodePath(attUrl);
			attUrl = UrlService.getAttachmentFullUrl(attUrl);
			attUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(attUrl);
		}
		// Marks the download as coming from WPS and then applies the preview/edit URL replacement,
		// in that order.
		attUrl = AttachmentUtil.addDownloadSourceParam(attUrl, "&isFromWps=1");
		attUrl = AttachmentPreviewUtil.getReplaceUrl(attUrl, "0", !isEdit) ;
		fileMap.put("download_url", attUrl);
		// A watermark is attached only to read-only previews, and only when its value is not
		// blank.
		if (!isEdit) {
			// 如果是只读预览文件，则支持水印
			if(StringUtils.isNotBlank(watermark.getValue())){
				fileMap.put("watermark", watermark);
			}
		}
		resultMap.put("file", fileMap);
		userMap.put("id", userId);
		userMap.put("name", userName);
		// The permission follows isEdit: write for edits, read for previews.
		if (isEdit) {
			userMap.put("permission", "write");

		} else {
			userMap.put("permission", "read");
		}
		resultMap.put("user", userMap);
		resultMap.put("code", 200);
		resultMap.put("message", "sucess");
		String jsonResult = SerializationUtils.toJsonString(resultMap);
		String uuid = UUID.randomUUID().toString();
		
		log.debug("获取fileInfoForWps参数完成，key is " + uuid + " , value is " + jsonResult);
		// Edit entries live eight hours and preview entries five minutes; the returned UUID is the
		// _w_id that the callback later presents to getFileInfoById.
		if (isEdit) {
			wpsOldCallbackFileInfo.put("EDIT" + uuid, jsonResult, 8, TimeUnit.HOURS);
		} else {
			wpsOldCallbackFileInfo.put("PREVIEW" + uuid, jsonResult, 5, TimeUnit.MINUTES);
		}
		return uuid;
	}
	/**
	 * 查询
	 * @param path 文档路径
	 * @return
	 * @throws Exception
	 */
	protected static WpsPreviewInfo queryBillFillMapping(String path) throws Exception {
		// Temp-file paths are resolved through the distributed cache, all others through the
		// attachment mapping table.
		WpsPreviewInfo wpsPreviewInfo;
		// 临时文件需要从redis中获取字段，不需要从附件表中获取
		if (path.contains("tempfile/download.do?configKey")) {
			wpsPreviewInfo = getWpsPreviewInfoByTempFile(path);
		} else {
			wpsPreviewInfo = getWpsPreviewInfoByFile(path);
		}
		// A blank name or a zero size, which covers every lookup miss and also a genuinely empty
		// file, falls back to deriving the info from the path itself.
		if (StringUtils.isBlank(wpsPreviewInfo.getName()) || wpsPreviewInfo.getSize() == 0) {
			wpsPreviewInfo = tryToCreateWpsPreview(path);
		}
		return wpsPreviewInfo;
	}

	private static WpsPreviewInfo tryToCreateWpsPreview(String path) {
		// 尝试根据路径获取名称和文件大小
		log.debug("try to get fileInfo, path is " + path);
		try {
			// The fallback has no stored id, so a random 32-character hex id is generated; the
			// name is the last path segment, so a/b/c.pdf gives c.pdf.
			String attPkId = UUID.randomUUID().toString().replace("-", "");
			Long size = Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(path)));
			String name = path.substring(path.lastIndexOf("/") + 1);
			return new WpsPreviewInfo(attPkId, path, name, size);
		} catch (Exception e) {
			// Any failure, including the size lookup, surfaces as a KDException carrying the cause
			// text, so a path that cannot be resolved aborts URL creation.
			log.error(e);
			throw new KDException("can not get wpsPreviewUrl param : " + e);
		}
	}

	/**
	 * description : 从附件表中获取信息
	 * 
	 * @param path     文档路径
	 * @return
	 */
	private static WpsPreviewInfo getWpsPreviewInfoByFile(String path) {
		String attPkId = "";
		String name = "";
		Long size = 0L;
		QFilter qfPath = new QFilter("path", "=", path);
		// Only mappings whose sync finished successfully are considered; any other state leaves
		// the empty result, which sends the caller to the path fallback.
		QFilter qfSyncStatus = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
		QFilter[] qFilters = { qfPath, qfSyncStatus };
		String selectFields = "attPkId,fieldtype,filename,path";
		DynamicObject billFileMapping = BusinessDataServiceHelper.loadSingleFromCache("bos_bill_file_mapping", selectFields, qFilters);
		// With no matching row, this returns an empty id and name and a zero size, which
		// queryBillFillMapping treats as a miss.
		if (billFileMapping == null) {
			// 找不到文件，需要继续下一步
			return new WpsPreviewInfo(attPkId, path, name, size);
		}
		//用于判断获取附件大小信息的具体值
		String fieldtype = billFileMapping.getString("fieldtype");
		name = billFileMapping.getString("filename");
		Object attPkIdObj = billFileMapping.getLong("attPkId");
		attPkId = String.valueOf(attPkIdObj);
		if (FieldType.AttachmentPanel.getValue().equals(fieldtype)) {
			selectFields = "fattachmentsize";
			DynamicObject attachmentPanel = BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj,
					"bos_attachment", selectFields);
			size = attachmentPanel == null ? 0L : attachmentPanel.getLong(selectFields);
		} else if (FieldType.AttachmentEdit.getValue().equals(fieldtype)) {
			selectFields = "size";
			DynamicObject attachment = BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj,
					"bd_attachment", selectFields);
			size = attachment == null ? 0L : attachment.getLong(selectFields);
		}
		return new WpsPreviewInfo(attPkId, path, name, size);
	}
	/**
	 * description : 从redis上获取
	 * 
	 * @param path
	 * @return
	 */
	private static WpsPreviewInfo getWpsPreviewInfoByTempFile(String path) {
		String attPkId = "";
		String name = "";
		Long size = 0L;
		// The temp file id is the id query parameter of the download link.
		String tempFileId = UrlUtil.getParam(path, "id");
		String fileInfoMapJson = fileInfoRedisCache.get("FileInfo:" + tempFileId);
		log.debug("get fileInfoMapJson is "+ fileInfoMapJson);
		// A cache miss keeps the empty defaults, so queryBillFillMapping falls back to the path.
		if (StringUtils.isNotBlank(fileInfoMapJson)) {
			Map fileInfoMap = SerializationUtils.fromJsonString(fileInfoMapJson,Map.class);
			attPkId = String.valueOf(fileInfoMap.get("uid"));
			name = String.valueOf(fileInfoMap.get("name"));
			size = Long.parseLong(String.valueOf(fileInfoMap.get("size")));
		}
		return new WpsPreviewInfo(attPkId, path, name, size);
	}
	
	private static long getSecondTimestamp() {
		Date date = new Date();
		String timestamp = String.valueOf(date.getTime());
		int length = timestamp.length();
		// Drops the last three digits of the millisecond clock, which is integer division by 1000;
		// 12345 ms gives 12, for example.
		if (length > 3) {
			return Long.parseLong(timestamp.substring(0, length - 3));
		}
		return 0;
	}
	/**
	 * wps旧格式文件回调接口
	 * @param id
	 * @param isPreview  1:预览 0:编辑
	 * @return
	 */
	public static String getFileInfoById(String id, String isPreview) {
		// Any value other than 1, including null, is treated as an edit lookup.
		boolean preview = StringUtils.equals(isPreview, "1");
		String callbackInfo = "";
		if (preview) {
			// Storing the entry again right after reading it restarts its lifetime, so each
			// callback keeps an active session alive for another five minutes or eight hours.
			callbackInfo = wpsOldCallbackFileInfo.get("PREVIEW" + id);
			wpsOldCallbackFileInfo.put("PREVIEW" + id, callbackInfo, 5,
					TimeUnit.MINUTES);
		} else {
			log.debug("start callback wps public old edit info");
			callbackInfo = wpsOldCallbackFileInfo.get("EDIT" + id);
			wpsOldCallbackFileInfo.put("EDIT" + id, callbackInfo, 8, TimeUnit.HOURS);
		}
		log.debug("wps public old callback file info is:" + callbackInfo);
		return callbackInfo;
	}
	
	/**
	 * 目前是否支持在线预览
	 * 
	 * @param fileExt
	 * @return
	 */
	public static boolean supportWpsPreview(String fileExt) {
		// The comparison ignores case, so DOCX and docx are treated alike.
		for (String type : SupportPreviewTypeConstant.wpsPublicSupportPreview) {
			if (type.equalsIgnoreCase(fileExt)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 将文件保存为临时文件url，发送消息并保存编辑信息。
	 * 
	 * @param identifyType 业务应用标识，用于发消息
	 * @param fileName     文件名
	 * @param in           文件流
	 * @param wId          文件标识
	 * @param version      版本号
	 * @return json
	 * @throws IOException
	 */
	protected static String saveFileAndSendMessage(String identifyType, String fileName, InputStream in, String wId, Integer version) throws IOException {
		return saveFileAndSendMessage(identifyType, fileName, in, wId, version, null);
	}
	
	protected static String saveFileAndSendMessage(String identifyType, String fileName, InputStream in, String wId, Integer version, String customEditInfo) throws IOException {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		
		// The size is read before saveAsFullUrl consumes the stream.
		long size = in.available();
		// 临时文件缓存
		String tempUrl = cache.saveAsFullUrl(fileName, in, 7200);
		// 发送消息通知服务端需要额外处理的信息
		if (StringUtils.isNotBlank(identifyType)) {
			// A message is sent only when an application identifier is given, and its payload is
			// built from the temp URL and wId.
			MsgSendFactory.getSender().send(identifyType, SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, wId)));
		}	
		
		// The reply carries the temp URL with the guest parameter added, whereas saveEditFile
		// below receives the plain temp URL.
		WpsFileInfo wpsFileInfo = new WpsFileInfo(wId, fileName, version, size, AttachmentUrlUtil.appendFileUrlSecureGuestParam(tempUrl));
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("file", wpsFileInfo);
		
		//接口调用存储三方信息
		SaveEditFileArgs saveEditFileArgs = new SaveEditFileArgs(customEditInfo, tempUrl, fileName, identifyType);
		// The edit is recorded only after the temp file has been saved, so the URL passed in
		// already points at stored content.
		ThirdPreviewAndEditServiceFactory.getService().saveEditFile(saveEditFileArgs);
		
		return SerializationUtils.toJsonString(resultMap);
	}
	/**
	 * 获取当前文件版本号
	 * 
	 * @param fileId
	 * @return
	 */
	protected static int getCurrentFileVersion(String fileId) {
		DynamicObject attachVersionInfo = getFileVersionDyn(fileId);
		// A file with no version record is reported as version 1.
		if (null != attachVersionInfo) {
			return attachVersionInfo.getInt("version");
		}
		return 1;
	}

	/**
	 * 更新文件版本号
	 * 
	 * @param fileId
	 * @param editType
	 * @return
	 */
	protected static int updateFileVersion(String fileId, String editType) {
		DynamicObject attachVersionInfo = getFileVersionDyn(fileId);
		int version;
		// The first edit creates the record at version 2, matching getCurrentFileVersion's
		// treatment of an unrecorded file as version 1; later edits read the value, add one and
		// write it back, so 3 becomes 4.
		if (null == attachVersionInfo) {
			// 记录中没有版本，创建记录，版本号置为2
			version = 2;
			DynamicObject newAttachVersionInfo = BusinessDataServiceHelper
					.newDynamicObject("bos_attachment_version", true, OperateOption.create());
			newAttachVersionInfo.set("attachid", fileId);
			newAttachVersionInfo.set("version", version);
			newAttachVersionInfo.set("edittype", editType);
			SaveServiceHelper.save(new DynamicObject[] { newAttachVersionInfo });
		} else {
			// 更新已有的变更记录的版本号，版本号+1
			version = attachVersionInfo.getInt("version") + 1;
			attachVersionInfo.set("version", version);
			SaveServiceHelper.update(attachVersionInfo);
		}
		return version;
	}

	private static DynamicObject getFileVersionDyn(String fileId) {
		QFilter qFilter = new QFilter("attachid", "=", fileId);
		QFilter[] qFilters = { qFilter };
		// Loads through the cache-backed loader, matching attachid against the id passed in.
		return BusinessDataServiceHelper.loadSingleFromCache("bos_attachment_version", qFilters);
	}
}
