/*
 * Carries the servlet request of a file preview to permission extensions; the request is fixed at
 * construction and can only be read afterwards.
 */
package kd.bos.service.attachment.extend.permission;

import javax.servlet.http.HttpServletRequest;

/**
 * 文件验权参数：当前的预览请求
 */
public class FilePermissionParam {

    private final HttpServletRequest httpServletRequest;

    public FilePermissionParam(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }
}
