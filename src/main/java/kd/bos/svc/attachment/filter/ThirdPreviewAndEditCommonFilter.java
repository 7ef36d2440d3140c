/*
 * Serves the third-party preview and editing callback endpoints as a servlet filter that answers
 * requests itself: doFilter never calls the chain. doFilter drops an empty URI and runs
 * isRequestAllowed for any URI that contains one of the listed callback paths. It then lets
 * dispatchByUri route the request to the matching WPS or OnlyOffice handler, or, for any other
 * URI, to the service from ThirdPreviewAndEditServiceFactory. Exceptions raised inside the try
 * block are logged and answered with status 500; they never reach the container.
 */
package kd.bos.svc.attachment.filter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.AuthMethodEnum;
import kd.bos.svc.attachment.service.ThirdPreviewAndEditServiceFactory;
import kd.bos.svc.attachment.wps.action.WpsAttachAction;
import kd.bos.web.actions.AttachmentAction;

import org.apache.commons.lang.StringUtils;

public class ThirdPreviewAndEditCommonFilter implements Filter {

	private final static Log log = LogFactory.getLog(ThirdPreviewAndEditCommonFilter.class);
	private static final String FILE_INFO = "/attachment/v1/3rd/file/info";
	private static final String NOTIFY = "/attachment/v1/3rd/onnotify";
	private static final String ONLY_OFFICE = "/attachment/v1/3rd/file/onlyoffice";
	private static final String NEW = "/attachment/v1/3rd/file/new";
	private static final String USER = "/attachment/v1/3rd/user/info";
	private static final String HISTORY = "/attachment/v1/3rd/file/history";
	private static final String ONLINE = "/attachment/v1/3rd/file/online";
	private static final String RENAME = "/attachment/v1/3rd/file/rename";
	private static final String SAVE = "/attachment/v1/3rd/file/save";
	private static final String VERSION = "/attachment/v1/3rd/file/version";

	/**
	 * Holds exactly the ten paths that dispatchByUri routes explicitly, so only URIs that fall
	 * through to the default service skip the guest auth check. A route added to dispatchByUri but
	 * not here would run without that check.
	 */
	private static final Set<String> SECURITY_CHECK_PATHS = new HashSet<>();

	static {
		// 只有 WPS 和 ONLY_OFFICE 需要进行权限校验
		SECURITY_CHECK_PATHS.add(FILE_INFO);
		SECURITY_CHECK_PATHS.add(NOTIFY);
		SECURITY_CHECK_PATHS.add(ONLY_OFFICE);

		SECURITY_CHECK_PATHS.add(NEW);
		SECURITY_CHECK_PATHS.add(USER);
		SECURITY_CHECK_PATHS.add(HISTORY);
		SECURITY_CHECK_PATHS.add(ONLINE);
		SECURITY_CHECK_PATHS.add(RENAME);
		SECURITY_CHECK_PATHS.add(SAVE);
		SECURITY_CHECK_PATHS.add(VERSION);
	}
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String requestUri = httpRequest.getRequestURI();
		try {
			// An empty URI ends the request with only a log entry; nothing is written to the
			// response and the chain is not invoked.
			if (StringUtils.isEmpty(requestUri)) {
				log.error("get request uri is empty");
				return;
			}

			// Matching is by substring, so a URI with a context path prefix or extra trailing
			// segments still counts; any URI containing /attachment/v1/3rd/file/save is checked,
			// for example.
			boolean needSecurityCheck = SECURITY_CHECK_PATHS.stream().anyMatch(requestUri::contains);
			// A rejected request returns without writing a status or body, so the warning logged
			// in isRequestAllowed is its only trace.
			if (needSecurityCheck && !isRequestAllowed()) {
				return;
			}

			dispatchByUri(requestUri, httpRequest, httpResponse);
		} catch (Exception e) {
			log.error("ThirdPreviewCommonFilter callback failed", e);
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * 校验请求方式是否被允许。
	 * 只有当 {@link RequestContext#getAuthMethod()} 为 GUEST_AUTH_CODE 或 GUEST_KDEDCBA 时才放行。
	 * 若请求来源不符合要求，会记录日志并阻止后续链路。
	 *
	 * @return 校验结果，true 表示放行，false 表示拒绝
	 */
	private boolean isRequestAllowed() {
		// Reads the auth method from the current RequestContext, so the decision depends on that
		// context holding this request's authentication.
		RequestContext requestContext = RequestContext.get();
		AuthMethodEnum authMethod = requestContext.getAuthMethod();
		// Only the two guest auth methods pass; a null auth method fails this test and is logged
		// as UNKNOWN.
		if (AuthMethodEnum.GUEST_AUTH_CODE != authMethod && AuthMethodEnum.GUEST_KDEDCBA != authMethod) {
			log.warn("Request from {} is not allowed", authMethod == null ? "UNKNOWN" : authMethod.getDesc());
			return false;
		}
		return Boolean.TRUE;
	}

	/**
	 * 根据请求 URI 分发到对应的处理逻辑。
	 * 逐一判断常见的 WPS/OnlyOffice 回调路径，命中哪一个就调用对应的服务方法；
	 * 如果都不匹配，则交由默认的预览编辑服务处理。
	 *
	 * @param requestUri   当前请求的 URI
	 * @param httpRequest  HTTP 请求对象
	 * @param httpResponse HTTP 响应对象
	 * @throws Exception 路由或业务处理失败时抛出的异常
	 */
	private void dispatchByUri(String requestUri, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
		// Branches are tried in this order and the first substring match wins; none of the ten
		// paths contains another, so the order does not change which handler runs.
		if (requestUri.contains(FILE_INFO)) {
			AttachmentAction.fileInfoForWps(httpRequest, httpResponse);
		} else if (requestUri.contains(NOTIFY)) {
			AttachmentAction.onNotifyForWps(httpRequest, httpResponse);
		} else if (requestUri.contains(ONLY_OFFICE)) {
			// Unlike the other handlers, the OnlyOffice callback is an instance method, so a fresh
			// AttachmentAction is created for each request.
			new AttachmentAction().onlyOfficeEditCallback(httpRequest, httpResponse);
		} else if (requestUri.contains(NEW)) {
			WpsAttachAction.createNewFileForWps(httpRequest, httpResponse);
		} else if (requestUri.contains(USER)) {
			WpsAttachAction.getUserInfoForWps(httpRequest, httpResponse);
		} else if (requestUri.contains(HISTORY)) {
			WpsAttachAction.history(httpRequest, httpResponse);
		} else if (requestUri.contains(ONLINE)) {
			WpsAttachAction.online(httpRequest, httpResponse);
		} else if (requestUri.contains(RENAME)) {
			WpsAttachAction.renameForWps(httpRequest, httpResponse);
		} else if (requestUri.contains(SAVE)) {
			WpsAttachAction.saveFileForWps(httpRequest, httpResponse);
		} else if (requestUri.contains(VERSION)) {
			WpsAttachAction.version(httpRequest, httpResponse);
		} else {
			// Any URI not matched above, including those that skipped the auth check, is handed to
			// the pluggable preview/edit service.
			ThirdPreviewAndEditServiceFactory.getService().execute(httpRequest, httpResponse);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// do nothing
	}

	@Override
	public void destroy() {
		// do nothing
	}
}
