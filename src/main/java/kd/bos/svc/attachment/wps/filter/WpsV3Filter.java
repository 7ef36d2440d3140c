/*
 * Servlet filter that serves the WPS v3 callback endpoints by choosing a WpsV3Action handler from
 * fixed fragments found in the request URI, and that handler writes the response. It never calls
 * filterChain.doFilter, so a request mapped here ends in this filter whichever branch runs. Any
 * exception from a handler is logged and answered with status 500; the container sees a normal
 * return.
 */
package kd.bos.svc.attachment.wps.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.action.WpsV3Action;

import org.apache.commons.lang.StringUtils;

public class WpsV3Filter implements Filter {

    private static final Log log = LogFactory.getLog(WpsV3Filter.class);

    private static final String DOWNLOAD = "download";

    private static final String PERMISSION = "permission";

    private static final String UPLOAD = "upload";

    private static final String USERS = "users";

    private static final String WATERMARK = "watermark";

    /**
     * The three upload sub-paths must be tested before UPLOAD in doFilter, because each of them
     * also contains "upload"; a URI ending in "upload/complete" would otherwise reach
     * uploadCallBack.
     */
    private static final String UPLOAD_PREPARE = "upload/prepare";

    private static final String UPLOAD_ADDRESS = "upload/address";

    private static final String UPLOAD_COMPLETE = "upload/complete";

	@Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        String requestUri = httpRequest.getRequestURI();
        try {
            if (StringUtils.isNotEmpty(requestUri)) {
                // Matching uses contains rather than equality, and the first hit wins, so a URI
                // holding "download" goes to the download handler even if it also holds another
                // fragment; a non-empty URI matching none falls through to the file-info handler.
                if (requestUri.contains(DOWNLOAD)) {
                    // 文件下载
                    WpsV3Action.downloadCallBack(httpRequest, httpResponse);
                } else if (requestUri.contains(PERMISSION)) {
                    // 操作权限
                    WpsV3Action.permissionCallBack(httpRequest, httpResponse);

                } else if (requestUri.contains(UPLOAD_PREPARE)) {
                    // 获取上传地址初始化
                    WpsV3Action.uploadPrepare(httpRequest, httpResponse);

                } else if (requestUri.contains(UPLOAD_ADDRESS)) {
                    // 获取上传地址
                    WpsV3Action.uploadAddress(httpRequest, httpResponse);
                } else if (requestUri.contains(UPLOAD_COMPLETE)) {
                    // 完成上传
                    WpsV3Action.uploadComplete(httpRequest, httpResponse);
                } else if (requestUri.contains(UPLOAD)) {
                    // 文件上传
                    WpsV3Action.uploadCallBack(httpRequest, httpResponse);
                } else if (requestUri.contains(USERS)) {
                    // 获取用户信息
                    WpsV3Action.userCallBack(httpRequest, httpResponse);
                } else if (requestUri.contains(WATERMARK)) {
                    // 获取水印信息
                    WpsV3Action.watermarkCallBack(httpRequest, httpResponse);
                } else {
                    // 文件信息
                    WpsV3Action.fileInfoCallBack(httpRequest, httpResponse);
                }
            } else {
                // An empty URI is only logged; no handler runs and nothing is written to the
                // response here.
                log.error("get request uri is empty");
            }
        } catch (Exception e) {
            // A failing handler is answered with status 500, so the caller does not take it for
            // success.
            log.error("wps v3 callback failed", e);
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The filter keeps no state and reads no configuration, so init and destroy have nothing to
     * do.
     */
    @Override
    public void init(FilterConfig filterConfig) {

    }

    @Override
    public void destroy() {

    }
}
