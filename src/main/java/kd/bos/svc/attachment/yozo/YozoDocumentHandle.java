/*
 * Builds preview and online-edit addresses for attachments by posting requests to external
 * document servers whose base addresses come from ParamUtil. For preview, getPreviewUrl takes the
 * file extension, turns away image types, picks a convert type, builds a downloadable file URL,
 * adds an optional watermark and administrator-defined parameters, then parses the JSON reply into
 * a result map keyed by status, support, url and the error entry. For editing, the
 * getEditUrlForYozo overloads resolve the stored file's name and id, requestYozoEditApi posts the
 * edit request with a session-encrypted callback, and getEditUrl pulls the edit URL out of the
 * reply. All members are static and share no state beyond the logger.
 */
package kd.bos.svc.attachment.yozo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.attachment.util.YozoPreviewConvertEnum;
import kd.bos.form.attachment.util.YozoPreviewConvertMapping;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.commons.lang.StringEscapeUtils;

public class YozoDocumentHandle extends WpsPreviewHandle {
    private static final Log log = LogFactory.getLog(YozoDocumentHandle.class);
    private static final String WO_API = "/api.do";
    private static final String FCS_API_PREVIEW = "/composite/httpfile";
    /**
     * Extensions that are not sent for preview; getPreviewUrl checks the lowercased extension
     * against the entries of this comma-separated text.
     */
    private static final String PICTURE_SUPPORT = "jpg,jpeg,gif,bmp,png,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tga,tif,wmf,ico,svg,webp,xbm";

    /**
     * getPreviewUrl拼接返回到页面的参数
     */
    public static Map<String, Object> createYozoPreViewResult(String fileName, String path) {
        // Passes an empty watermark map, so the watermark branch in getPreviewUrl never runs for
        // this overload.
        return createYozoPreViewResult(fileName, path, new HashMap<>());
    }


    public static Map<String, Object> createYozoPreViewResult(String fileName, String path, Map<String, Object> watermark) {
        return getPreviewUrl(fileName, path, watermark);
    }

    private static Map<String, Object> getPreviewUrl(String fileName, String path, Map<String, Object> watermark) {
        String address = ParamUtil.getYozoPreviewServerAddress();
        String requestUrl = address + FCS_API_PREVIEW;
        String response = "";
        // A name without a dot gives lastIndexOf of -1, so the whole name becomes the extension;
        // for "report.DOCX" it is "DOCX", lowercased before the image check.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        Map<String, Object> resultMap = new HashMap<>(4);
        // Image files stop here with status error and support false, and no request is sent to the
        // server.
        if (Arrays.asList(PICTURE_SUPPORT.split(",")).contains(ext.toLowerCase(Locale.ENGLISH))) {
            resultMap.put("status", "error");
            //是否支持yozo预览
            resultMap.put("support", false);
            return resultMap;
        }
        resultMap.put("support", true);
        YozoPreviewConvertMapping mapping = YozoPreviewConvertMapping.getInstance();
        int convert = mapping.getConvertType(ext);
        // The mapped convert type may still be overridden by the high-definition system parameter.
        convert = getConvertTypeByParam(convert);
        try {
            // The file URL is built in fixed steps: full URL, guest access parameter, a
            // download-source marker, then the address replacement used for the preview server.
            String downloadUrl = getDownloadUrl(path);
            downloadUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(downloadUrl);
            downloadUrl = AttachmentUtil.addDownloadSourceParam(downloadUrl, "&isFromYozo=1");
            downloadUrl = AttachmentPreviewUtil.getReplaceUrl(downloadUrl, "0", true);
            Map<String, Object> param = new HashMap<>();
            param.put("convertType", convert);
            param.put("fileUrl", downloadUrl);
            param.put("isPrint", 1);
            param.put("isShowZoom", 1);
            param.put("isShowMbZoom", 1);
            // A watermark is added only when the convert type is in the supported list and a
            // wmContent value is present; size, color and transparency are copied as given, even
            // when null.
            if (checkCanAddWatermark(convert) && null != watermark.get("wmContent")) {
                //水印内容
                param.put("wmContent", watermark.get("wmContent"));
                //水印字体大小
                param.put("wmSize", watermark.get("wmSize"));
                //水印颜色
                param.put("wmColor", watermark.get("wmColor"));
                //水印透明度
                param.put("wmTransparency", watermark.get("wmTransparency"));
                // The density code chooses the margin pair: "0" gives "360,100", "2" gives
                // "120,30", and any other string keeps "220,60". A non-string density leaves
                // wmMargin unset.
                if (watermark.get("density") instanceof String) {
                    String density = watermark.get("density").toString();
                    int[] densityArr = new int[]{220, 60};
                    if (StringUtils.equals(density, "0")) {
                        densityArr = new int[]{360, 100};
                    }
                    if (StringUtils.equals(density, "2")) {
                        densityArr = new int[]{120, 30};
                    }
                    final String densityStr = Arrays.stream(densityArr).mapToObj(String::valueOf).collect(Collectors.joining(","));
                    //水印水平和垂直边界设置
                    param.put("wmMargin", densityStr);
                }
            }
            // Custom parameters are added last, so an entry with the same key replaces a value set
            // above.
            addCustomParam(param);
            // Any exception here, such as a timeout, is caught below; an exception with a blank
            // message gets the timeout text, others have their message placed in the error text.
            response = HttpClientUtils.post(requestUrl, null, param);
        } catch (Exception e) {
            log.error("get yozo preview url failed:", e);
            resultMap.put("status", "error");
            if (StringUtils.isBlank(e.getMessage())) {
                resultMap.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(ResManager.loadKDString("预览失败，获取文件超时，请下载文件进行查看。", "YozoDocumentHandle_0", "bos-attachment", new Object[0])));
            } else {
                resultMap.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(String.format(ResManager.loadKDString("预览失败，原因：%s，请下载文件进行查看。", "YozoDocumentHandle_1", "bos-attachment", new Object[0]), e.getMessage())));
            }
            return resultMap;
        }
        String previewUrl = "";
        // An empty response without an exception leads to the "cannot reach the service" error in
        // the else branch below.
        if (kd.bos.login.utils.StringUtils.isNotBlank(response)) {
            log.debug("get yozo previewUrl response is:" + response);

            JSONObject jsonObject = JSON.parseObject(response);
            // Success requires errorcode to parse as an Integer equal to 0; then data.viewUrl goes
            // through the address replacement before it is returned as url.
            if (jsonObject.get("errorcode") instanceof Integer && (int) jsonObject.get("errorcode") == 0) {
                Object data = jsonObject.get("data");
                if (data instanceof JSONObject) {
                    previewUrl = ((JSONObject) data).getString("viewUrl");
                    previewUrl = AttachmentPreviewUtil.getReplaceUrl(previewUrl, "1", true);
                    resultMap.put("url", previewUrl);
                    //预览返回成功
                    resultMap.put("status", "success");
                }
            } else {
                // Any other errorcode value, including a missing one, reports the server's message
                // field as the error.
                resultMap.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(String.valueOf(jsonObject.get("message"))));
                resultMap.put("status", "error");
            }
        } else {
            resultMap.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(ResManager.loadKDString("预览失败，无法访问永中服务，请下载文件进行查看。", "YozoDocumentHandle_2", "bos-attachment", new Object[0])));
            resultMap.put("status", "error");
        }
        return resultMap;
    }

    /**
     * 添加自定义参数
     */
    private static void addCustomParam(Map<String, Object> param) {
        // Reads one system parameter in the form "key=value;key=value"; for "a=1;b=2" it adds a→1
        // and b→2. A segment such as "k=v=w" splits into three parts and is skipped. Errors are
        // logged and swallowed so the preview still proceeds.
        try {
            Set<String> params = new HashSet<>();
            params.add("YOZO_PREVIEW_CUSTOM_PARAMS");
            String customParams = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(params)).get("YOZO_PREVIEW_CUSTOM_PARAMS");
            if (StringUtils.isBlank(customParams)) {
                return;
            } else {
                String[] splitParam = customParams.split(";");
                for (String p : splitParam) {
                    if (p.contains("=")) {
                        String[] paramValue = p.split("=");
                        if (paramValue.length == 2) {
                            param.put(paramValue[0], paramValue[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 如果预览是yozoDoc且未启用高清预览，永中服务参数需设置convertType=1
     */
    private static int getConvertTypeByParam(int convert) {
        // Only the doc convert type is affected; when the high-definition parameter is missing it
        // counts as "true" and the type is kept, while any value other than "true" (ignoring case)
        // returns 1.
        if (YozoPreviewConvertEnum.YOZO_PREVIEW_DOC_CONVERT.getCode() == convert) {
            Set<String> param = new HashSet<>();
            param.add("YOZO_HIGH_DEFINITION_PREVIEW_OFFICE");
            final String definition = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(param)).getOrDefault("YOZO_HIGH_DEFINITION_PREVIEW_OFFICE", "true");
            return Boolean.parseBoolean(definition) ? convert : 1;
        }
        return convert;
    }

    /**
     * 文件类型是否支持添加水印
     */
    private static boolean checkCanAddWatermark(int convertType) {
        // Linear scan of the supported watermark convert types; an empty list means no watermark
        // is ever added.
        for (int type : SupportPreviewTypeConstant.yozoSupportWatermarkType) {
            if (type == convertType) {
                return true;
            }
        }
        return false;
    }


    public static String getEditUrlForYozo(String url, String rootPageId) throws Exception {
        // Opens the file for editing as the current user.
        return getEditUrlForYozo(url, rootPageId, true, RequestContext.get().getUserName());
    }

    public static String getEditUrlForYozo(String url, String rootPageId, Boolean isEdit, String userName) throws Exception {
        return getEditUrlForYozo(url, rootPageId, isEdit, userName, null);
    }

    /**
     * Takes the encoded path query parameter from the given URL, decodes it as UTF-8 and
     * normalizes it for attachments before looking up the stored file's name and id.
     */
    public static String getEditUrlForYozo(String url, String rootPageId, Boolean isEdit, String userName, Map<String, Object> customParams) throws Exception {
        log.debug("getEditUrlForYozo param url is:" + url);
        String path = UrlUtil.getParam(url, "path");
        path = FilePathUtil.dealPath(URLDecoder.decode(path, "UTF-8"), "attach");
        log.debug("getEditUrlForYozo path is:" + path);
        //去掉路径开头多余的/
        if (path.startsWith("//")) {
            // Only the first "//" is collapsed, so "//a/b" becomes "/a/b".
            path = path.replaceFirst("//", "/");
        }
        WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
        String fileName = wpsPreviewInfo.getName();
        log.debug("getEditUrlForYozo get filename is:" + fileName);
        return getEditUrl(fileName, path, wpsPreviewInfo.getId(), rootPageId, isEdit, userName, customParams);
    }

    /**
     * 以新生成的文件id获取编辑地址
     */
    public static String getNewEditUrlForYozo(String url, String rootPageId, String fileName, Integer size) {
        // A random UUID without hyphens (32 hex characters) serves as the file id, so each call
        // starts a separate edit session; the given url is used directly as the file path.
        String fileId = UUID.randomUUID().toString().replace("-", "");
        WpsPreviewInfo wpsPreviewInfo = new WpsPreviewInfo(fileId, url, fileName, size);
        return getEditUrl(fileName, url, wpsPreviewInfo.getId(), rootPageId, true, RequestContext.get().getUserName(), null);
    }


    public static String saveDocument(String identifyType, String fileName, InputStream in, String fileId) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The stream is kept in the temp-file cache with a 7200 timeout and addressed by a full
        // URL.
        String tempUrl = cache.saveAsFullUrl(fileName, in, 7200);
        // The cached URL and file id are published only when identifyType is not blank; the method
        // returns "ok" in either case.
        if (kd.bos.login.utils.StringUtils.isNotBlank(identifyType)) {
            MsgSendFactory.getSender().send(identifyType, SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, fileId)));
        }
        return "ok";
    }

    private static String getEditUrl(String fileName, String path, String fileId, String rootPageId, Boolean isEdit, String userName, Map<String, Object> customParams) {
        String response = requestYozoEditApi(fileName, path, fileId, rootPageId, isEdit, userName, customParams);
        if (kd.bos.login.utils.StringUtils.isNotBlank(response)) {
            log.debug("get yozo edit response is:" + response);
            JSONObject jsonObject = JSON.parseObject(response);
            // Unlike the preview reply, the edit reply is checked for errorCode equal to the
            // string "0", and the URL is read from result.urls; every other outcome returns an
            // empty string.
            if ("0".equals(jsonObject.get("errorCode"))) {
                Object data = jsonObject.get("result");
                if (data instanceof JSONObject) {
                    String editUrl = ((JSONObject) data).getString("urls");
                    editUrl = AttachmentPreviewUtil.getReplaceUrl(editUrl, "1", false);
                    return editUrl;
                }
            }
        }
        return "";
    }

    private static String requestYozoEditApi(String fileName, String path, String fileId, String rootPageId, Boolean isEdit, String userName, Map<String, Object> customParams) {
        String response = "";
        Map<String, Object> param = new HashMap<>();
        param.put("fileId", fileId);
        String downLoadUrl;
        // Temp-file download URLs are already complete and are used as is; other paths are turned
        // into full attachment URLs.
        if (path.contains("tempfile/download.do?configKey")) {
            downLoadUrl = path;
        } else {
            downLoadUrl = UrlService.getAttachmentFullUrl(path);
        }
        // 追加访问参数及下载来源
        downLoadUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(downLoadUrl);
        downLoadUrl = AttachmentUtil.addDownloadSourceParam(downLoadUrl, "&isFromYozo=1");
        //替换永中服务使用的下载地址
        downLoadUrl = AttachmentPreviewUtil.getReplaceUrl(downLoadUrl, "0", false);
        // userRight is 0 when editing is allowed and 1 otherwise.
        param.put("userRight", isEdit ? 0 : 1);
        param.put("userId", RequestContext.get().getUserId());
        // Falls back to the current user's name when no name is given.
        param.put("userName", kd.bos.login.utils.StringUtils.isNotBlank(userName) ? userName : RequestContext.get().getUserName());
        //文件url
        param.put("filePath", downLoadUrl);
        //文件名称
        param.put("fileName", fileName);
        //是否保存在线编辑文件
        param.put("saveFlag", true);
        //编辑文件回调url
        String domainUrl = UrlService.getDomainContextUrl();
        // The callback carries the file id and root page id so the saved file can be linked back
        // to its page; the whole URL is then passed through session encryption.
        String callbackUrl = domainUrl + "/attachment/v1/3rd/file/save?isYozo=1&fileId=" + fileId + "&p=" + rootPageId;
        //加密会话参数
        callbackUrl = EncreptSessionUtils.encryptSession(callbackUrl);
        param.put("callbackUrl", callbackUrl);
        // 添加自定义需要传给第三方的参数
        if (null != customParams && customParams.size() > 0) {
            // Added after the built-in keys, so caller values replace any of them, for example
            // saveFlag.
            param.putAll(customParams);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("params", param);
        params.put("method", 1);
        String paramStr = SerializationUtils.toJsonString(params);
        try {
            // The JSON is JavaScript-unescaped and then URL-encoded; if encoding fails, the
            // unencoded JSON is sent.
            paramStr = URLEncoder.encode(StringEscapeUtils.unescapeJavaScript(paramStr), "UTF-8");
        } catch (Exception e) {
            log.error("paramStr encode failed:", e);
        }
        Map<String, Object> finalParam = new HashMap<>();
        finalParam.put("jsonParams", paramStr);
        String address = ParamUtil.getYozoEditServerAddress();
        String requestUrl = address + WO_API;
        try {
            // A failed post is only logged, and the empty response then makes getEditUrl return
            // "".
            response = HttpClientUtils.post(requestUrl, null, finalParam);
        } catch (Exception e) {
            log.error("get yozo edit url failed:", e);
        }
        return response;
    }

    /**
     * 获取文件下载地址
     */
    private static String getDownloadUrl(String path) throws UnsupportedEncodingException {
        String downloadUrl;
        // For temp-file URLs a leading slash is dropped and the domain is prepended unless already
        // present; "/tempfile/download.do?configKey=x" becomes the domain, "/", then
        // "tempfile/download.do?configKey=x".
        if (path.contains("tempfile/download.do?configKey")) {
            String domainUrl = UrlService.getDomainContextUrl();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            downloadUrl = path.startsWith(domainUrl) ? path : domainUrl + "/" + path;
        } else {
            // Other paths are URL-encoded as a whole before being turned into a full attachment
            // URL.
            downloadUrl = UrlService.getAttachmentFullUrl(URLEncoder.encode(path, "utf-8"));
        }
        return downloadUrl;
    }
}
