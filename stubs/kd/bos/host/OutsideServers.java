// Stand-in for the outside servers the attachment feature calls, each on its own free loopback
// port: a WPS private document server, a Yozo server, a tenant server for cross-tenant forwarding
// and a plain file host (the OnlyOffice server's address, for the edit callback's download).
package kd.bos.host;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.service.ctsy.CtsyApiDispatchServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

final class OutsideServers {
    /** The WPS server's own app id and secret; the administrator enters the same in bos_fileserverconfig. */
    private static final String WPS_APP_ID = "wps-private-app";
    private static final String WPS_SECRET = "wps-private-secret";
    private static final Pattern WPS_LINK = Pattern.compile("/open/api/(preview|edit)/v1/files/([^/]+)/link");
    private static final List<Server> SERVERS = new ArrayList<>();
    private static final Map<String, byte[]> HOSTED = new ConcurrentHashMap<>();
    private static String fileHostUrl;

    private interface Handling {
        void handle(HttpServletRequest req, HttpServletResponse resp, String base) throws IOException;
    }

    private OutsideServers() {
    }

    /** Starts the four servers, saves their addresses into bos_fileserverconfig, answers the tenant server's URL. */
    static String start() throws Exception {
        String wps = serve(OutsideServers::wps);
        String yozo = serve(OutsideServers::yozo);
        String tenant = serve(OutsideServers::tenant);
        fileHostUrl = serve(OutsideServers::fileHost);
        Map<String, Object> config = SystemParamServiceHelper.ParameterReader.load(ParamUtil.FORM_ID);
        for (String n : new String[] {"1", "2"}) {
            config.put("apppackage" + n, WPS_APP_ID);
            config.put("wpsfileserviceaddress" + n, wps);
            config.put("tomcatintranetaddress" + n, yozo);
            config.put("onlyofficeserviceaddress" + n, fileHostUrl);
        }
        // As the form saves them: the preview secret encrypted, its edit copy as typed.
        config.put("appsecret1", "$$" + AttachmentUrlUtil.encryptPath(WPS_SECRET));
        config.put("appsecret2", WPS_SECRET);
        SystemParamServiceHelper.savePublicParameter(ParamUtil.FORM_ID, config);
        return tenant;
    }

    static void stop() {
        for (Server s : SERVERS) {
            try {
                s.stop();
            } catch (Exception e) {
                // stopping a stand-in: nothing to do
            }
        }
        SERVERS.clear();
        HOSTED.clear();
        fileHostUrl = null;
    }

    static String putHostedFile(String name, byte[] bytes) {
        HOSTED.put(name, bytes);
        return fileHostUrl + "/files/" + encode(name).replace("+", "%20");
    }

    private static String serve(Handling handling) throws Exception {
        Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
        String[] base = new String[1];
        s.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse resp)
                    throws IOException {
                baseRequest.setHandled(true);
                handling.handle(req, resp, base[0]);
            }
        });
        SERVERS.add(s);
        s.start();
        // The port is read only after start, because port 0 lets the system choose it. The handler
        // reads base through the array because the handler is built before the port is known.
        base[0] = "http://127.0.0.1:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort();
        return base[0];
    }

    /** WPS private server: GET /open/api/{preview|edit}/v1/files/{id}/link signed WPS-4, answers the link. */
    private static void wps(HttpServletRequest req, HttpServletResponse resp, String base) throws IOException {
        Matcher m = WPS_LINK.matcher(req.getRequestURI());
        if (!m.matches() || !"GET".equals(req.getMethod())) {
            json(resp, 404, "code", 40004, "msg", "NotFound");
            return;
        }
        String query = req.getQueryString();
        String signedPath = req.getRequestURI().substring("/open".length()) + (query == null ? "" : "?" + query);
        String date = req.getHeader("Wps-Docs-Date");
        String signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, WPS_SECRET.getBytes(StandardCharsets.UTF_8))
                .hmacHex("WPS-4" + req.getMethod() + signedPath + req.getHeader("Content-Type") + date);
        // A missing Wps-Docs-Date header gives 401 even when the hash matches. An absent
        // Content-Type header enters the signed text as the word null.
        if (date == null || !("WPS-4 " + WPS_APP_ID + ":" + signature).equals(req.getHeader("Wps-Docs-Authorization"))) {
            json(resp, 401, "code", 40001, "msg", "InvalidSignature");
            return;
        }
        String type = req.getParameter("type");
        if (type == null || type.isEmpty()) {
            json(resp, 400, "code", 40002, "msg", "missing parameter: type");
            return;
        }
        json(resp, 200, "code", 200, "data",
                new JSONObject().fluentPut("link", base + "/weboffice/office/" + type + "/" + m.group(2) + "?" + query));
    }

    /** Yozo server: POST /composite/httpfile (preview) and /api.do (edit), answering URLs that carry what was sent. */
    private static void yozo(HttpServletRequest req, HttpServletResponse resp, String base) throws IOException {
        if ("/composite/httpfile".equals(req.getRequestURI())) {
            String fileUrl = req.getParameter("fileUrl");
            String convertType = req.getParameter("convertType");
            if (fileUrl == null || fileUrl.isEmpty() || convertType == null || !convertType.matches("\\d+")) {
                json(resp, 200, "errorcode", 1, "message", "missing parameter: fileUrl or convertType");
                return;
            }
            try {
                // as the real server does: it fetches the file to convert it
                IOUtils.toByteArray(new URL(fileUrl));
            } catch (IOException e) {
                json(resp, 200, "errorcode", 2, "message", "cannot get the file: " + e.getMessage());
                return;
            }
            Map<String, Object> sent = new TreeMap<>();
            req.getParameterMap().forEach((k, v) -> sent.put(k, v[0]));
            json(resp, 200, "errorcode", 0, "data", new JSONObject().fluentPut("viewUrl", base + "/view?" + query(sent)));
        } else if ("/api.do".equals(req.getRequestURI())) {
            JSONObject call;
            try {
                call = JSON.parseObject(URLDecoder.decode(String.valueOf(req.getParameter("jsonParams")), "UTF-8"));
            } catch (RuntimeException e) {
                call = null;
            }
            JSONObject params = call == null ? null : call.getJSONObject("params");
            if (params == null || call.getIntValue("method") != 1 || blank(params, "fileId") || blank(params, "filePath")
                    || blank(params, "fileName")) {
                json(resp, 200, "errorCode", "1", "message", "missing parameter: method 1 with fileId, filePath, fileName");
                return;
            }
            json(resp, 200, "errorCode", "0", "result", new JSONObject().fluentPut("urls",
                    base + "/edit/" + params.getString("fileId") + "?" + query(new TreeMap<>(params))));
        } else {
            json(resp, 404, "errorcode", 404, "message", "no such API");
        }
    }

    /** Tenant server: checks the access token, answers 202 with a body showing what it received. */
    private static void tenant(HttpServletRequest req, HttpServletResponse resp, String base) throws IOException {
        String body = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
        String token = null;
        if (req.getQueryString() != null) {
            for (NameValuePair p : URLEncodedUtils.parse(req.getQueryString(), StandardCharsets.UTF_8)) {
                token = "access_token".equals(p.getName()) ? p.getValue() : token;
            }
        }
        // A token counts only while the cross-tenant token cache still holds a grant for it. If
        // the query repeats access_token, the last one wins.
        String grant = token == null ? null
                : CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CtsyApiDispatchServiceImpl.TOKEN_REGION).get(token);
        JSONObject headers = new JSONObject();
        for (String h : new String[] {"access_token", "accessToken", "api", "ctsy_request"}) {
            headers.put(h, req.getHeader(h));
        }
        if (grant != null) {
            resp.setHeader("X-Tenant", JSON.parseObject(grant).getString("tenantId"));
        }
        json(resp, grant == null ? 401 : 202, "method", req.getMethod(), "path", req.getRequestURI(),
                "query", req.getQueryString(), "headers", headers, "body", body);
    }

    /** Plain file host: GET /files/{name} answers the bytes put there. */
    private static void fileHost(HttpServletRequest req, HttpServletResponse resp, String base) throws IOException {
        String uri = req.getRequestURI();
        // substring(7) drops "/files/". The rest is decoded so that it matches the plain name that
        // putHostedFile stored before it encoded the name into the URL.
        byte[] bytes = uri.startsWith("/files/") ? HOSTED.get(URLDecoder.decode(uri.substring(7), "UTF-8")) : null;
        if (bytes == null) {
            resp.sendError(404);
            return;
        }
        resp.setContentType("application/octet-stream");
        resp.getOutputStream().write(bytes);
    }

    private static void json(HttpServletResponse resp, int status, Object... keyValues) throws IOException {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        HttpHost.text(resp, status, "application/json", o.toJSONString());
    }

    private static boolean blank(JSONObject o, String key) {
        String v = o.getString(key);
        return v == null || v.trim().isEmpty();
    }

    private static String query(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(encode(k)).append('=').append(encode(String.valueOf(v))));
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
