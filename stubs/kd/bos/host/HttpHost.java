// Stand-in for the platform's web container: Jetty on 127.0.0.1 under /ierp with the request
// filter (RequestContext per request, cross-tenant forwarding), the two callback
// filters, the batch attachment sync web API, temp-file and attachment download; it also starts
// the outside-server stand-ins (OutsideServers) and points the parameters at them.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.service.webapi.attachment.BatSyncAttachmentWebApiPlugin;
import kd.bos.session.AuthMethodEnum;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.filter.ThirdPreviewAndEditCommonFilter;
import kd.bos.svc.attachment.wps.filter.WpsV3Filter;
import kd.bos.web.actions.handler.HandleFactory;
import kd.bos.web.actions.utils.CtsyActionDispatchServiceHelper;

public class HttpHost {
    private static final String CONTEXT_PATH = "/ierp";
    private static final Map<String, String> PREVIOUS_PROPERTIES = new HashMap<>();
    private static Server server;
    private static String baseUrl;

    private HttpHost() {
    }

    /** Starts the host (0 = a free port) and the outside-server stand-ins; a second call answers the running host. */
    public static synchronized Server start(int port) {
        if (server != null) {
            return server;
        }
        if (System.getProperty("org.eclipse.jetty.LEVEL") == null) {
            setProperty("org.eclipse.jetty.LEVEL", "WARN");
        }
        Server s = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath(CONTEXT_PATH);
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        ctx.addFilter(new FilterHolder(new RequestFilter()), "/*", request);
        ctx.addFilter(new FilterHolder(new ThirdPreviewAndEditCommonFilter()), "/attachment/v1/3rd/*", request);
        ctx.addFilter(new FilterHolder(new WpsV3Filter()), "/v3/3rd/*", request);
        ctx.addServlet(new ServletHolder(new WebApiServlet()), "/kapi/v2/bos/attachment/batSyncAttachment");
        ctx.addServlet(new ServletHolder(new TempFileServlet()), "/tempfile/download.do");
        ctx.addServlet(new ServletHolder(new DownloadServlet()), "/attachment/download.do");
        // Any other path reaches Jetty's default servlet: 404.
        s.setHandler(ctx);
        try {
            s.start();
            server = s;
            baseUrl = "http://127.0.0.1:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort() + CONTEXT_PATH;
            setProperty("domain.contextUrl", baseUrl);
            setProperty("ctsy.url.t1", OutsideServers.start());
            return s;
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("cannot start the web host: " + e.getMessage(), e);
        }
    }

    public static synchronized void stop() {
        OutsideServers.stop();
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                server = null;
                baseUrl = null;
            }
        }
        for (Map.Entry<String, String> p : PREVIOUS_PROPERTIES.entrySet()) {
            if (p.getValue() == null) {
                System.clearProperty(p.getKey());
            } else {
                System.setProperty(p.getKey(), p.getValue());
            }
        }
        PREVIOUS_PROPERTIES.clear();
    }

    /** The context URL, e.g. http://127.0.0.1:41234/ierp (null when stopped). */
    public static String baseUrl() {
        return baseUrl;
    }

    /** Puts a file on the plain file host (the OnlyOffice server's address) and answers its URL. */
    public static String putHostedFile(String name, byte[] bytes) {
        return OutsideServers.putHostedFile(name, bytes);
    }

    private static void setProperty(String key, String value) {
        PREVIOUS_PROPERTIES.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    static void text(HttpServletResponse resp, int status, String contentType, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType(contentType + ";charset=UTF-8");
        resp.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The platform's request filter: the context of the kdtoken's session (a guest token gives its
     * GUEST_AUTH_CODE), else the signed-in user's; a ctsynonce request is forwarded to its tenant.
     */
    static class RequestFilter implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            String token = req.getParameter("kdtoken");
            RequestContext ctx;
            if (token == null || token.isEmpty()) {
                ctx = new RequestContext();
                ctx.setAuthMethod(AuthMethodEnum.PASSWORD);
            } else {
                ctx = EncreptSessionUtils.resolveToken(token);
                if (ctx == null) {
                    text(resp, HttpServletResponse.SC_UNAUTHORIZED, "text/plain", "invalid kdtoken");
                    return;
                }
            }
            RequestContext.set(ctx);
            try {
                if (CtsyActionDispatchServiceHelper.isCtsyRequest(req)) {
                    CtsyActionDispatchServiceHelper.redirectHttpAction(req, resp);
                } else {
                    chain.doFilter(request, response);
                }
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            } finally {
                RequestContext.set(null);
            }
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }

    /** The web API: JSON body in as a Map, ApiResult JSON out. */
    static class WebApiServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String body = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
            Map<String, Object> params;
            try {
                params = body.trim().isEmpty() ? new HashMap<>() : JSON.parseObject(body);
            } catch (RuntimeException e) {
                text(resp, HttpServletResponse.SC_BAD_REQUEST, "text/plain", "the body is not a JSON object: " + e.getMessage());
                return;
            }
            text(resp, HttpServletResponse.SC_OK, "application/json",
                    JSON.toJSONString(new BatSyncAttachmentWebApiPlugin().doCustomService(params)));
        }
    }

    /** The bytes TempFileCache keeps under the id of a saveAsFullUrl URL. */
    static class TempFileServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String id = req.getParameter("id");
            InputStream in = id == null ? null : CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(id);
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.setContentType("application/octet-stream");
            IOUtils.copy(in, resp.getOutputStream());
        }
    }

    /** The platform's download action: the handle gives the path, the attachment file service writes it. */
    static class DownloadServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                String path = HandleFactory.getHandle(req).handler(req);
                FileServiceFactory.getAttachmentFileService().download(path, resp, req.getHeader("User-Agent"));
            } catch (KDException e) {
                if (!resp.isCommitted()) {
                    resp.reset();
                    text(resp, HttpServletResponse.SC_FORBIDDEN, "text/plain", String.valueOf(e.getMessage()));
                }
            }
        }
    }
}
