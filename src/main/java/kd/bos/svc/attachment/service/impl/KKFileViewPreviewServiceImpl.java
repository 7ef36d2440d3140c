/*
 * Builds a kkFileView onlinePreview link for an attachment. getPreviewResult decodes the stored
 * path and flags temporary downloads. The URL builder then turns the path into a download address
 * and adds guest access parameters, a source marker and the file name. It Base64-encodes and then
 * URL-encodes that address and appends optional watermark parameters. The service base address
 * comes from the bos_fileserverconfig public parameters. Failures never escape as exceptions: they
 * come back as an ERROR status with the message in the result map.
 */
package kd.bos.svc.attachment.service.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.svc.attachment.service.KKFileViewPreviewService;
import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;
import kd.bos.url.UrlService;

public class KKFileViewPreviewServiceImpl implements KKFileViewPreviewService {

    private static final Log log = LogFactory.getLog(KKFileViewPreviewServiceImpl.class);

    @Override
    public Map<String, Object> getPreviewResult(KKFileViewPreviewArgs previewArgs) {
        String path = previewArgs.getPath();
        String fileName = previewArgs.getFileName();
        path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        // Paths that contain the tempfile download marker are passed on unchanged; only other
        // paths have double slashes collapsed and are rewritten into an attachment download URL
        // below.
        boolean isTemp = path.contains("tempfile/download.do?configKey");

        return getKKFileViewConvertResult(path, fileName, isTemp, previewArgs.getWatermarkInfos());
    }

    private Map<String, Object> getKKFileViewConvertResult(String path, String fileName, boolean isTemp, Map<String, Object> watermarkInfos) {
        Map<String, Object> previewResult = new HashMap<>();
        String url = "";
        try {
            url = getKKFileViewConvertUrl(path, fileName, isTemp, watermarkInfos);
        } catch (Exception e) {
            // Errors from both the missing base address and the encoding steps end up here; the
            // map then holds STATUS=ERROR and the formatted message instead of a URL.
            log.error(e);
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(e.getMessage()));
            return previewResult;
        }
        previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.URL.getEnumName());
        previewResult.put(PreviewParams.RESULT.getEnumName(), url);
        return previewResult;
    }

    private String getKKFileViewConvertUrl(String path, String fileName, boolean isTemp, Map<String, Object> watermarkInfos) {
        // This is read outside the try below, so an unconfigured address reaches the caller with
        // its own message rather than the generic PREVIEW_ERROR.
        String kkViewUrl = getKKFileViewUrl();
        String fileUrl = "";
        String watermarkParams = "";
        try {
            if (!isTemp) {
                // 预览接口要求 文件地址不能带有 //
                path = path.replaceAll("//", "/");
                path = UrlService.getAttachmentDownloadUrl(path);
            }
            // 为文件地址追加访客安全参数
            fileUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(path);
            fileUrl += "&source=preview&fullfilename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
            // Base64 output can contain '+', '/' and '=', which is why the encoded string is
            // URL-encoded again before it is placed in the url query parameter.
            fileUrl = Base64.getEncoder().encodeToString(fileUrl.getBytes(StandardCharsets.UTF_8));
            // A null watermarkInfos map fails here with NullPointerException, which the catch
            // below turns into PREVIEW_ERROR.
            watermarkParams = getWatermarkParams(watermarkInfos);
            fileUrl = URLEncoder.encode(fileUrl, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            log.error("获取预览链接失败。", e);
            throw new KDException(new ErrorCode("PREVIEW_ERROR", ResManager.loadKDString("预览失败。", "KKFileViewPreviewServiceImpl_0", "bos-attachment")));
        }
        return kkViewUrl + "?url=" + fileUrl + watermarkParams;
    }

    private String getWatermarkParams(Map<String, Object> watermarkInfos) throws UnsupportedEncodingException {
        Object isAddWaterMark = watermarkInfos.get("isAddWaterMark");
        // The flag may be a Boolean or a string. String.valueOf turns a missing entry into "null",
        // which parses as false, so no watermark is added.
        if (!Boolean.parseBoolean(String.valueOf(isAddWaterMark))) {
            return "";
        }
        StringBuilder watermarkUrl = new StringBuilder();
        Object text = watermarkInfos.get("text");

        // 水印内容
        if (StringUtils.isBlank(text)) {
            return "";
        }
        // Line breaks are removed from the text before encoding. Text is the only required
        // watermark value; the font size, color and alpha pairs are added only when they are
        // present.
        watermarkUrl.append("&watermarkTxt=").append(URLEncoder.encode(((String) text).replaceAll("\n", ""), StandardCharsets.UTF_8.name()));

        Object fontSize = watermarkInfos.get("fontSize");
        if (StringUtils.isNotBlank(fontSize)) {
            watermarkUrl.append("&watermarkFontsize=").append(URLEncoder.encode(fontSize.toString(), StandardCharsets.UTF_8.name()));
        }
        Object color = watermarkInfos.get("color");
        if (StringUtils.isNotBlank(color)) {
            watermarkUrl.append("&watermarkColor=").append(URLEncoder.encode((String) color, StandardCharsets.UTF_8.name()));
        }
        Object globalAlpha = watermarkInfos.get("globalAlpha");
        if (StringUtils.isNotBlank(globalAlpha)) {
            // globalAlpha is read as a percentage: a value of 30 becomes 30 / 100 = 0.3 and is
            // sent as watermarkAlpha=0.3.
            double alpha = Double.parseDouble(globalAlpha.toString()) / 100;
            watermarkUrl.append("&watermarkAlpha=").append(URLEncoder.encode(Double.toString(alpha), StandardCharsets.UTF_8.name()));
        }
        return watermarkUrl.toString();
    }

    private String getKKFileViewUrl() {
        IParameterReaderService parameterReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> fileServerConfig = parameterReaderService.loadPublicParameterFromCache("bos_fileserverconfig");
        Object kkFileViewUrl = fileServerConfig.get("kkfileviewurl");
        if (StringUtils.isBlank(kkFileViewUrl)) {
            throw new KDException(new ErrorCode("PREVIEW_ERROR", ResManager.loadKDString("未配置kkFileView服务访问地址。", "KKFileViewPreviewServiceImpl_1", "bos-attachment")));
        }
        String url = (String) kkFileViewUrl;
        // At most one trailing slash is removed, so a base that ends in "/" and one that doesn't
        // both yield <base>/onlinePreview.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url + "/onlinePreview";
    }

}
