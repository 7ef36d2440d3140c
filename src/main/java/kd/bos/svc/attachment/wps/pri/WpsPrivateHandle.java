/*
 * Builds preview and edit links for a privately deployed WPS document service and keeps the file
 * metadata its callbacks read. A public entry resolves the file through queryBillFillMapping and
 * checks the extension. generateFileInfoForWps then serialises a file-plus-user record into the
 * distributed cache under a PREVIEW or EDIT key, and only after that does getPreviewOrEditUrl make
 * a signed GET to the WPS server for the link. getFileInfoById returns that cached record and
 * renews its lifetime, and saveFile stores edited content with a version that grows with each
 * save.
 */
package kd.bos.svc.attachment.wps.pri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.svc.attachment.wps.pri.dto.FileInfoRsp;
import kd.bos.svc.attachment.wps.pri.dto.User;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.pri.dto.WpsFileInfo;
import kd.bos.svc.attachment.wps.pri.sign.HMacUtils;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePathUtil;

public class WpsPrivateHandle extends WpsPreviewHandle {

	private static final Log log = LogFactory.getLog(WpsPrivateHandle.class);

    /**
     * 存放回调接口所需文件信息（分布式缓存）
     * */
    private static final DistributeSessionlessCache wpsPrivateCallbackFileInfo = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("wpsPrivateCallbackFileInfo", new DistributeCacheHAPolicy(true, true));
	
	/**
	 * Passes an empty Watermark, so generateFileInfoForWps attaches no watermark to the record.
	 */
	public static Map<String, Object> createWpsPreViewResult(String path) throws Exception {
		Watermark watermark = new Watermark();
		return createWpsPreViewResult(path, watermark);
	}
	
	public static Map<String, Object> createWpsPreViewResult(String path, Watermark watermark) throws Exception {
		
		String wpsPreviewUrl =  getPreviewUrlForWpsPrivate(path, watermark);
		Map<String,Object> resultMap = new HashMap<>(2);
		resultMap.put("status","success");
		resultMap.put("url",wpsPreviewUrl);
		resultMap.put("support",true);
		// NOTSUPPORT is the marker getPreviewUrlForWpsPrivate returns for an unsupported
		// extension; only a supported file gets a JWT token added to the map.
		if ("NOTSUPPORT".equals(wpsPreviewUrl)) {
			resultMap.put("status","error");
			resultMap.put("support",false);
		} else {
			String token = AttachmentCommonUtils.getWpsJwtToken(true);
			resultMap.put("token", token);
		}
		return resultMap;
	}
	
	/**
	 * 请求预览地址，文件类型不支持预览时返回NOTSUPPORT
	 * 
	 * @param path 文件path
	 * 
	 */
	public static String getPreviewUrlForWpsPrivate(String path, Watermark watermark) throws Exception {
		
		WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
		
		String fileName = wpsPreviewInfo.getName();

		log.debug("createPreviewUrlForWpsPrivate get filename is:" + fileName);
		// The extension is everything after the last dot, so "plan.v2.xlsx" gives "xlsx"; a name
		// with no dot yields the whole name, which then has to appear in the support list to pass.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

		if (!supportPreviewForWpsPrivate(fileExt)) {
			return "NOTSUPPORT";
		}
		
		// The record must be cached before the link is requested, because the returned fileId is
		// the key that getFileInfoById later reads.
		String fileId = generateFileInfoForWps(wpsPreviewInfo, false, watermark);

		String fileType = getWpsFileType(fileExt);

		return getPreViewUrlForWpsPrivate(fileId, fileType);
	}

	/**
	 * 请求编辑地址
	 *
	 * @param url
	 *            文件地址
	 * 
	 */
	public static String getEditUrlForWpsPrivate(String url, String rootPageId) throws Exception {
		return getEditUrlForWpsPrivate(url,rootPageId,true);
	}

	/**
	 * 请求编辑地址
	 *
	 * @param url
	 *            文件地址
	 *
	 */
	public static String getEditUrlForWpsPrivate(String url, String rootPageId, Boolean edit) throws Exception {
		log.debug("getEditUrlForWpsPrivate param url is:" + url);
		// Temporary-file URLs are used whole as the lookup path. Other URLs carry the attachment
		// path in their "path" query parameter, which is URL-decoded and normalised, and a leading
		// "//" is collapsed to "/", so "//att/a.docx" becomes "/att/a.docx".
		boolean isTempFile = url.contains("tempfile/download.do?configKey");
		String path = url;
		if(!isTempFile){
			path = UrlUtil.getParam(url, "path");
			path = FilePathUtil.dealPath(URLDecoder.decode(path,"UTF-8"), "attach");
			
			log.debug("getEditUrlForWpsPrivate path is:" + path);
			if(path.startsWith("//")) {
				path = path.replaceFirst("//", "/");
			}
		}
		
		WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);

		String fileName = wpsPreviewInfo.getName();


		log.debug("getEditUrlForWpsPrivate get filename is:" + fileName);

		String fileId = generateFileInfoForWps(wpsPreviewInfo, edit, new Watermark());

		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
		String fileType = getWpsFileType(fileExt);

		String editUrl = getEditUrlForWps(fileId, fileType, edit, isTempFile);

		// The root page id is appended only to a non-blank link; an empty result from the server
		// call is returned as is.
		if (StringUtils.isNotBlank(editUrl)) {
			return editUrl + "&p=" + rootPageId;
		} else {
			return editUrl;
		}

	}

    /**
     * 新建文件操作
     */
    public static String getNewFileEditUrl(String url, String rootPageId, String name, Integer size) {
        // 生成唯一uid作为文件id
        String fileId = UUID.randomUUID().toString().replace("-","");
        // A new file has no stored record, so a random 32-character id (a UUID without hyphens)
        // becomes its WPS file id. size is unboxed here and must not be null. The link is always
        // requested in edit mode and as a temporary file.
        WpsPreviewInfo wpsPreviewInfo = new WpsPreviewInfo(fileId, url,name, size.intValue());

        // 生成文件编辑信息
        generateFileInfoForWps(wpsPreviewInfo, true, new Watermark());
        String fileExt = name.substring(name.lastIndexOf(".") + 1);
        String type = getWpsFileType(fileExt);
        String editUrl = getEditUrlForWps(fileId, type, true, true);
        if (StringUtils.isNotBlank(editUrl)) {
            return editUrl + "&p=" + rootPageId;
        } else {
            return editUrl;
        }
    }

    /**
	 * 编辑保存的回调接口保存文件
	 *
	 * @param identifyType 标识类型
	 * @param fileName 文件名
	 * @param in 输入流
	 * @param wId 文件id
	 */
	public static String saveFile(String identifyType, String fileName, InputStream in, String wId) throws IOException {
		return saveFile(identifyType, fileName, in, wId, null, false);
	}

    /**
     * 编辑保存的回调接口保存文件，isTempFile为true时版本号记录在缓存中
     *
     * @param identifyType 标识类型
     * @param fileName 文件名
     * @param in 输入流
     * @param wId 文件id
     */
    public static String saveFile(String identifyType, String fileName, InputStream in, String wId, String customEditInfo, boolean isTempFile) throws IOException {
        // Non-temporary files take their next version from updateFileVersion. Temporary files keep
        // a counter in the cache under "version" plus the id: the first save gives 2, and each
        // later save adds one, so a cached "3" becomes 4. Every save rewrites the counter with a
        // fresh 8-hour lifetime.
        int version = 1;
        if(!isTempFile){
            version = updateFileVersion(wId, "22");
        }else{
            String versionStr = wpsPrivateCallbackFileInfo.get("version"+wId);
            if(StringUtils.isNotBlank(versionStr)){
                version = Integer.parseInt(versionStr)+1;
            }else{
                version = 2;
            }
            wpsPrivateCallbackFileInfo.put("version"+wId, String.valueOf(version), 8, TimeUnit.HOURS);
        }
        return saveFileAndSendMessage(identifyType, fileName, in, wId, version, customEditInfo);
	}

	/**
	 * wps文件信息获取接口调用参数获取
	 * 
	 * @param wpsPreviewInfo 参数
	 * @return String 返回标识
	 *
	 */
    private static String generateFileInfoForWps(WpsPreviewInfo wpsPreviewInfo, boolean isEdit, Watermark watermark) {
		// Loaded only for the Attachment_LOG_EXT switch that controls debug logging of the
		// serialised record further down.
		Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());

		RequestContext requestContext = RequestContext.get();
		String userId = requestContext.getUserId();
		String userName = requestContext.getUserName();
        String url = wpsPreviewInfo.getDownloadUrl();
        String fileId = wpsPreviewInfo.getId();
		
		// One second-based timestamp serves as both the creation time and the modification time.
		int currentTime = AttachmentUtil.getSecondTimestamp();

		WpsFileInfo fileInfo = new WpsFileInfo();
		fileInfo.setId(fileId);
		fileInfo.setName(wpsPreviewInfo.getName());
		// Math.toIntExact throws ArithmeticException for a size beyond the int range instead of
		// truncating it.
		fileInfo.setSize(Math.toIntExact(wpsPreviewInfo.getSize()));
        int version = getCurrentFileVersion(fileId);
		fileInfo.setVersion(version);

		fileInfo.setReadonly(!isEdit);
		fileInfo.setCreator(userId);
		fileInfo.setCreate_time(currentTime);
		fileInfo.setModifier(userId);
		fileInfo.setModify_time(currentTime);
		fileInfo.setPreview_pages(0);

        // Temporary-file URLs are already complete and only get the guest parameter, while
        // attachment paths are first encoded and turned into a full attachment URL. Both then get
        // the WPS source flag and a uid, and getReplaceUrl is told whether the file is read-only.
        if (wpsPreviewInfo.getDownloadUrl() != null && wpsPreviewInfo.getDownloadUrl().contains("tempfile/download.do?configKey")) {
            url = AttachmentUrlUtil.appendFileUrlSecureGuestParam(url);
        } else {
            url = AttachmentUtil.encodePath(url);
            url = AttachmentUrlUtil.appendFileUrlSecureGuestParam(UrlService.getAttachmentFullUrl(url));
        }

        url = AttachmentUtil.addDownloadSourceParam(url, "&isFromWps=1");
        url = AttachmentUtil.appendUid(url);
        url = AttachmentPreviewUtil.getReplaceUrl(url,"0",!isEdit);

		fileInfo.setDownload_url(url);
		
		User user = new User();
		user.setId(userId);
		user.setName(userName);
		// The permission mirrors readonly: write in edit mode, read otherwise.
		if(isEdit) {
			user.setPermission("write");
		}else {
			user.setPermission("read");
		}
		
		// A watermark is applied only in preview mode and only when its value is non-blank.
		if (!isEdit && StringUtils.isNotBlank(watermark.getValue())) {
			fileInfo.setWatermark(watermark);
		}

		FileInfoRsp response = new FileInfoRsp(fileInfo, user);

		String result = SerializationUtils.toJsonString(response);

		// Boolean.parseBoolean treats a missing setting as false, so the record is logged only
		// when the switch reads "true", in any letter case.
		if (Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
			log.debug("generateFileInfoForWps result is:" + result);
		}

		// 编辑状态的缓存时间延长为8小时
        if(isEdit){
            // Separate PREVIEW and EDIT key prefixes let one file id hold both records at once.
            // Preview records expire after 5 minutes and edit records after 8 hours, and
            // getFileInfoById renews either one on each read.
            wpsPrivateCallbackFileInfo.put("EDIT"+fileId, result, 8, TimeUnit.HOURS);
		}else{
            wpsPrivateCallbackFileInfo.put("PREVIEW"+fileId, result, 5, TimeUnit.MINUTES);
		}

		return fileId;
	}

	private static String getPreViewUrlForWpsPrivate(String fileId, String fileType) {
		// The same request is built in two forms. pathAndUrl, under /open, is appended to the
		// server address and fetched, while path plus param is what gets signed. The custom
		// parameter string is appended to both so that the signed query matches the query that is
		// sent.
		String pathAndUrl = "/open/api/preview/v1/files/" + fileId + "/link?type=" + fileType
				+ "&preview_mode=high_definition&isPrivate=1&isPreview=1&_w_tokentype=1";
		String path = "/api/preview/v1/files/" + fileId + "/link";
		String param = "type=" + fileType + "&preview_mode=high_definition&isPrivate=1&isPreview=1&_w_tokentype=1";
		String customParam = ParamUtil.getParamByType("2", true);
		if (StringUtils.isNotBlank(customParam)) {
			param = param + customParam;
			pathAndUrl = pathAndUrl + customParam;
        }
		return getPreviewOrEditUrl(path, param, pathAndUrl, true);
	}

	private static String getEditUrlForWps(String fileId, String fileType, Boolean edit, boolean isTempFile) {
		// isPreview is "0" only in edit mode; edit is unboxed here and must not be null.
		String isPreview = "1";
		if (edit) {
			isPreview = "0";
		}
		String tempFile = isTempFile ? "1" : "0";
		String pathAndUrl = "/open/api/edit/v1/files/" + fileId + "/link?type=" + fileType + "&isPrivate=1&isPreview="
				+ isPreview + "&_w_tokentype=1&isTempFile=" + tempFile;
		String path = "/api/edit/v1/files/" + fileId + "/link";
		String param = "type=" + fileType + "&isPrivate=1&isPreview=" + isPreview + "&_w_tokentype=1&isTempFile="
				+ tempFile;
		String customParam = ParamUtil.getParamByType("2", false);
		if (StringUtils.isNotBlank(customParam)) {
			param = param + customParam;
			pathAndUrl = pathAndUrl + customParam;
		}
		return getPreviewOrEditUrl(path, param, pathAndUrl, false);
	}

	private static String getPreviewOrEditUrl(String path, String param, String pathAndUrl,boolean isPreview) {
        // The server address, app id and secret come from a configuration chosen by isPreview, so
        // preview and edit requests each read their own settings.
        Map<String, String> config = ParamUtil.getWpsPrivateParam(isPreview);
        // 鉴权参数
        String accessKey = config.get("wpsPrivateAppId");
        String secretKey = config.get("wpsPrivateSecret");
        String serverUrl = config.get("wpsPrivateServerUrl");
        String url = serverUrl + pathAndUrl;
        
        // The signed path includes the query string, for example
        // "/api/edit/v1/files/abc/link?type=w&isPrivate=1…", and loses any /open prefix.
        if (StringUtils.isNotBlank(param)) {
        	path = path + "?" + param;
		}

        if(path.startsWith("/open")) {
        	path = path.replace("/open", "");
        }
    
        String contentType = "application/json";

        // 日期对象需要转换成 GMT 时间的字符串
        SimpleDateFormat messageDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // The date header must be in GMT with English day and month names, which is why the US
        // locale and GMT zone are set. The same string is both signed and sent, so the two always
        // agree.
        messageDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String messageDateString = messageDateFormat.format(new Date());

        // hmac-sha256 算法得到上面的 signature 字段
        String signature = null;
        String method = "GET";
        try {
            // The signing string joins the scheme tag, the method, the signed path, the content
            // type and the date in that order, with no separators. A signing failure is only
            // logged, and the request is still sent.
            String sigingString = "WPS-4" + method + path + contentType + messageDateString;
            signature = HMacUtils.HMACSHA256(sigingString, secretKey);
        } catch (Exception e) {
        	log.error("wps sign error",e);
        }

        Map<String, String> headers = new HashMap<>();

        headers.put("Content-type", contentType);
        headers.put("Wps-Docs-Date", messageDateString);
        headers.put("Wps-Docs-Authorization", String.format("WPS-4 %s:%s", accessKey, signature));

        Map<String, Object> bodyMap = new HashMap<>();

        // The GET carries an empty body map; authentication is carried entirely in the headers.
        String response = HttpClientUtils.get(url, headers, bodyMap);
        
        if (StringUtils.isBlank(response)) {
			log.error("wps private get response is empty");
			return "";
		}
        
        JSONObject jsonObject = JSON.parseObject(response);
        String previewUrl = "";
        // A link is extracted only when code is an Integer equal to 200 and data is an object; any
        // other response returns an empty string.
        if (jsonObject.get("code") instanceof Integer && (int) jsonObject.get("code") == 200) {
            Object data = jsonObject.get("data");

            if (data instanceof JSONObject) {
                previewUrl = ((JSONObject) data).getString("link");
                // The hidecmb flag is removed from the returned link before getReplaceUrl adjusts
                // it and getEncreptURL encrypts it.
                previewUrl = previewUrl.replace("&hidecmb", "");
                previewUrl = AttachmentPreviewUtil.getReplaceUrl(previewUrl, "1", isPreview);
                previewUrl = AttachmentServiceHelper.getEncreptURL(previewUrl);
            }
        } else {
			log.error("get wps private edit or preview url error code:" + jsonObject.get("code")
					+ ",and error info" + jsonObject.getString("msg"));
        }
        return previewUrl;
	}
	
	public static String getFileInfoById(String id, String preview) {
		String callbackInfo = null;
		// Only the string "1" selects the preview record; anything else, including null, reads the
		// edit record.
		boolean isPreview = StringUtils.equals(preview, "1");
		if (isPreview) {
            // Writing the value back after reading gives a sliding expiry, because each callback
            // restarts the 5-minute or 8-hour lifetime.
            callbackInfo = wpsPrivateCallbackFileInfo.get("PREVIEW"+id);
            // 重新更新缓存有效期
            wpsPrivateCallbackFileInfo.put("PREVIEW" + id, callbackInfo, 5, TimeUnit.MINUTES);
		} else {
			log.debug("start callback edit info");
            callbackInfo = wpsPrivateCallbackFileInfo.get("EDIT" + id);
            // 重新更新缓存有效期
            wpsPrivateCallbackFileInfo.put("EDIT" + id, callbackInfo, 8, TimeUnit.HOURS);
		}
		log.debug("wps private callback file info is:" + callbackInfo);
		return callbackInfo;
	}
	
	private static boolean supportPreviewForWpsPrivate(String fileType) {
		// The match against the configured preview list ignores case, so "DOCX" and "docx" count
		// as the same.
		for (String type : SupportPreviewTypeConstant.wpsPrivateSupportPreview) {
			if (type.equalsIgnoreCase(fileType)) {
				return true;
			}
		}
		return false;
	}
	
	private static String getWpsFileType(String fileExt) {

		for (Map.Entry<String, Set<String>> entry : SupportPreviewTypeConstant.wpsPrivateFileTypeMapping.entrySet()) {
			// The extension is lower-cased with a fixed English locale so the result does not
			// depend on the server's default locale. The first mapping entry whose set contains
			// the extension supplies the type code.
			if (entry.getValue().contains(fileExt.toLowerCase(Locale.ENGLISH))) {
				return entry.getKey();
			}
		}

		// Extensions found in no set fall back to "w", and this holds for new files created
		// through getNewFileEditUrl too.
		return "w";
	}
}
