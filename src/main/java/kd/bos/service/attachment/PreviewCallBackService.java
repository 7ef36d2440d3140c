/*
 * Handles callbacks from online document servers: an onlyOffice save callback that validates the
 * request, copies the edited file into the temporary file cache and may push its URL as a
 * websocket message; a WPS event hook that only logs; and a WPS file-info endpoint that answers
 * with JSON from a private or a public handler. The onlyOffice path runs its checks in a fixed
 * order before it downloads anything: status, required parameters, a checksum of the key, an
 * optional JWT and an optional server-URL prefix. Each failed check writes an error body and
 * returns early. The only shared state is the static logger.
 */
package kd.bos.service.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.web.actions.utils.AttachmentUtil;

/**
 * @Description preview call back service interface
 */
public class PreviewCallBackService {
    private static Log log = LogFactory.getLog(PreviewCallBackService.class);
    /**
     * Resource bundle name passed to ResManager when loading the localized WPS error detail.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";

    /**
     * onlyOffice edit file call back
     * @param request http request
     * @param response http response
     * @throws IOException IO exception
     */
    public static void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("enter onlyOffice edit callback");
        ServletOutputStream outputStream = response.getOutputStream();
        InputStream in = null;
        // The \A delimiter makes the Scanner return the whole request body as one token, and an
        // empty body becomes an empty string.
        try (Scanner scanner = new Scanner(request.getInputStream()).useDelimiter("\\A")) {
            String body = scanner.hasNext() ? scanner.next() : "";
            log.info("request param:" + body);
            JSONObject jsonObject = JSON.parseObject(body);
            // Only statuses "2" and "6" take the save path; any other status skips it and falls
            // through to the {"error":0} reply.
            if ("2".equals(jsonObject.getString("status")) || "6".equals(jsonObject.getString("status"))) {
                log.info("onlyOffice edit callback status is save");
                String fieldKey = request.getParameter("f");
                String key = jsonObject.getString("key");
                // Both the f query parameter and the key from the body are required before the
                // checksum can be compared.
                if (StringUtils.isBlank(fieldKey) || StringUtils.isBlank(key)) {
                    outputStream.print("{\"error\":" + "request param error" + "}");
                    return;
                }
                // The f parameter must equal the sum of each key byte times its index. For key
                // "ab" (bytes 97 and 98) the sum is 97*0 + 98*1 = 98, so f must be "98"; the first
                // byte always adds zero.
                byte[] keyByte = key.getBytes();
                int sum = 0;
                for (int i = 0; i < keyByte.length; i++) {
                    sum += keyByte[i] * i;
                }
                if (!fieldKey.equals(String.valueOf(sum))) {
                    outputStream.print("{\"error\":" + "check sign error" + "}");
                    return;
                }
                String downloadUri = jsonObject.getString("url");
                // check onlyOffice server url
                Map<String, String> param = ParamUtil.getOnlyOfficeParam(true);
                // 配置了JWT密钥时，回调须带有该密钥签名的token（请求体的token或Authorization头）
                String jwtSecret = param.get("jwtSecret");
                if (StringUtils.isNotEmpty(jwtSecret)) {
                    String token = jsonObject.getString("token");
                    String authorization = request.getHeader("Authorization");
                    // A token in the body takes precedence over the Authorization header; when
                    // neither is present, null is passed to jwtVerify.
                    if (token == null && authorization != null && authorization.startsWith("Bearer ")) {
                        token = authorization.substring("Bearer ".length());
                    }
                    if (!AttachmentCommonUtils.jwtVerify(jwtSecret, token)) {
                        outputStream.print("{\"error\":" + "check sign error" + "}");
                        return;
                    }
                }
                String onlyOfficeServerUrl = param.get("onlyOfficeServerUrl");
                // 如果数据库保存了onlyOffice服务器地址，则需要判断保存文件的url是否在该地址下，不是的话禁止下载文件
                if (StringUtils.isNotEmpty(onlyOfficeServerUrl)) {
                    // The download is allowed only if the callback URL matches the configured
                    // server by protocol, host and port and lies under its path.
                    boolean legalUrl = compareUrls(onlyOfficeServerUrl, downloadUri);
                    if (!legalUrl) {
                        outputStream.print("illegal url:" + "]" + downloadUri);
                        log.info("[PreviewCallBackService illegal url:" + "]" + downloadUri);
                        return;
                    }
                }

                in = AttachmentKit.getInputStreamByUrl(downloadUri, true);
                // 默认的临时文件存活时间最长为两小时
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // Reached only after every check passes. 2 * 60 * 60 is 7200 seconds, and the
                // returned full URL is what gets sent in the websocket message.
                String tempUrl = cache.saveAsFullUrl("edit.docx", in, 2 * 60 * 60);
                // 发送ws消息
                String identifyType = request.getParameter("p");
                // The p parameter names the websocket receiver; without it the file is still
                // cached, but no message is sent.
                if (StringUtils.isNotBlank(identifyType)) {
                    log.info("enter send ws message");
                    String message = SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, key));
                    log.info("identifyType:"+identifyType + ",send message:" + message);
                    MsgSendFactory.getSender().send(identifyType, message);
                }
            }
            // Written both after a successful save and for statuses that need no save; the early
            // returns above skip it.
            outputStream.print("{\"error\":" + 0 + "}");
        } catch (Exception e) {
            // Any exception from JSON parsing onward, including a failed download or cache write,
            // is reported as error 1 and logged.
            outputStream.print("{\"error\":" + 1 + "}");
            log.error(e);
        } finally {
            // Runs after the early returns too, so both streams are closed on every path; in is
            // still null when the download was never opened.
            FileSecurityUtil.safeClose(outputStream);
            FileSecurityUtil.safeClose(in);
        }
    }

    /**
     * WPS的事件通知，仅记录请求信息
     * @param request httpRequest
     */
    public static void onNotifyForWps(HttpServletRequest request) {
        // Writes nothing to the response; only the request URL and all parameters are logged.
        log.info("onNotifyForWps  ... get get get getRequestURL() is " + request.getRequestURL().toString());
        log.info("onNotifyForWps  ... get get get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    /**
     * compare two url server part
     * @param url1 url1
     * @param url2 url2
     * @return true if url2 has the scheme, host and port of url1 and its path starts with that of url1, else false
     */
    private static boolean compareUrls(String url1, String url2)  {
        try {
            URL server = new URL(url1);
            URL target = new URL(url2);

            return server.getProtocol().equalsIgnoreCase(target.getProtocol()) && server.getHost().equalsIgnoreCase(target.getHost())
                    && server.getPort() == target.getPort() && target.getPath().startsWith(server.getPath());
        } catch (MalformedURLException e) {
            // Either string failing to parse as a URL makes the caller refuse the download.
            return false;
        }
    }

    /**
     * get file info for wps
     * @param request httpRequest
     * @param response httpResponse
     * @throws Exception error
     */
    public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String fileInfo;
        // isPrivate=1 selects the private WPS deployment, which identifies the file by header and
        // requires a valid JWT; any other value uses the public handler keyed by _w_id.
        if ("1".equals(request.getParameter("isPrivate"))) {
            String fileId = request.getHeader("X-Weboffice-File-Id");
            String isPreview = request.getParameter("isPreview");
            log.info("fileInfoForWpsPrivate  ... get fileId is " + fileId + ",and get isPreview is:" + isPreview);
            boolean preview = StringUtils.equals(isPreview,"1");
            // 根据token和jwt验证token的合法性
            String token = request.getHeader("X-Wps-Weboffice-Token");
            // The secret is read from the configuration chosen by the preview flag, so preview and
            // edit calls can be checked against different secrets.
            Map<String, String> config = ParamUtil.getWpsPrivateParam(preview);
            String secretKey = config.get("wpsPrivateSecret");
            boolean pass = AttachmentCommonUtils.jwtVerify(secretKey, token);
            if (!pass) {
                // The refusal is sent as an ordinary JSON body with code 40003 and a localized
                // detail, and no file info is returned.
                Map<String, Object> errorParam = new HashMap<>();
                errorParam.put("code", 40003);
                errorParam.put("message", "PermissionDenied");
                errorParam.put("details", ResManager.loadKDString("用户无权限访问", "WPSPREVIEWANDEDIT_0", BOS_ATTACHMENT));
                ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(errorParam));
                return;
            }
            // isPreview is passed on as the raw parameter string, not as the derived boolean.
            fileInfo = WpsPrivateHandle.getFileInfoById(fileId,isPreview);
            log.info("fileInfoForWpsPrivate  ... get fileInfo is " + fileInfo);
        } else {
            String id = request.getParameter("_w_id");
            String isPreview = request.getParameter("isPreview");
            log.info("fileInfoForWps  ... get _w_id is " + id + ",and get isPreview is:" + isPreview);
            fileInfo = WpsPreviewHandle.getFileInfoById(id,isPreview);
            log.info("fileInfoForWps  ... get fileInfo is " + fileInfo);
        }
        // Both branches end here, writing whatever JSON string the handler produced.
        ActionUtil.writeResponseJson(response,fileInfo);
    }
}
