/*
 * Forwards an incoming servlet request to a tenant's own server and streams that server's reply
 * back to the caller. redirectHttpAction validates the ctsynonce parameter, resolves it to a
 * tenant code and account id, and looks up the tenant URL prefix. It then rebuilds the request
 * with the original query parameters and headers plus an access token and the kdcdc account
 * parameter, and executes it with Apache HttpClient. Response headers (bar hop-by-hop ones),
 * Content-Type, status and body are copied onto the servlet response. isCtsyRequest applies the
 * same ctsynonce lookup without forwarding, so callers can test before dispatching.
 */
package kd.bos.web.actions.utils;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.CtsyListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctsy.CtsyApiDispatchServiceImpl;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class CtsyActionDispatchServiceHelper {

    private static Log log = LogFactory.getLog(CtsyActionDispatchServiceHelper.class);

    /** Hop-by-hop headers of a reply (RFC 7230, 6.1), in lower case. */
    private static final List<String> HOP_BY_HOP_HEADERS = Arrays.asList("connection", "keep-alive",
            "proxy-authenticate", "trailer", "transfer-encoding", "upgrade");
    
    public static void redirectHttpAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Forwards to the path the client requested, minus the context path.
    	redirectHttpAction(request, response, null);
    }
    
    /**
     * requestURI, when given, replaces the path derived from the request; it is made to start with
     * a slash and appended to the tenant prefix.
     */
    public static void redirectHttpAction(HttpServletRequest request, HttpServletResponse response, String requestURI) throws Exception {
        // 获取当前请求方法
        String method = request.getMethod();
        HttpRequestBase httpRequest;
        // Only POST is forwarded with a body; every other method, such as PUT or DELETE, is sent
        // as GET.
        if ("Post".equalsIgnoreCase(method)) {
            httpRequest = new HttpPost();
        } else {
            httpRequest = new HttpGet();
        }
        String ctsynonce = request.getParameter("ctsynonce");
        // Each failure below answers 400 with a short text and returns before any outbound call is
        // made.
        if (StringUtils.isBlank(ctsynonce)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            ActionUtil.writeResponseResult(response, "illegal param.");
            return;
        }
        String ctsynonceVal = CtsyListShowParameter.getCtsynonceVal(ctsynonce);
        
        // The resolved value must contain a comma and is split as tenantCode,accountId, e.g.
        // "t1,1001" gives tenant t1 and account 1001; any further comma-separated parts are
        // ignored.
        if (StringUtils.isBlank(ctsynonceVal) || ctsynonceVal.indexOf(",") == -1) {
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	ActionUtil.writeResponseResult(response, "illegal param,ctsynonce is not useable.");
        	return;
        }
        
        String[] tenantArray = ctsynonceVal.split(",");
        String tenantCode = tenantArray[0];
        String accountId = tenantArray[1];
        
        String urlPrefix = CtsyApiDispatchServiceHelper.getUrl(tenantCode, accountId);
        if (StringUtils.isBlank(urlPrefix)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            ActionUtil.writeResponseResult(response, "getTenantUrl error.");
            return;
        }
        // One trailing slash is trimmed so joining with the slash-prefixed path does not double
        // it.
        if (urlPrefix.endsWith("/")) {
        	urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
        }
        
        if(requestURI == null) {
         // 获取当前请求url
            requestURI = request.getRequestURI();
            // 摘掉上下文路径
            String contextPath = request.getContextPath();
            // Strips the context path, e.g. /ierp/form/x with context /ierp becomes /form/x.
            requestURI = requestURI.substring(contextPath.length());
        }
        if(!requestURI.startsWith("/")) {
        	requestURI = "/" + requestURI;
        }
        String requestUrl = urlPrefix + requestURI;
        
        // 将当前请求url与到达服务器地址拼接，构造新的httpUri对象 
        URIBuilder uriBuilder = new URIBuilder(requestUrl);
        // 获取当前请求的请求参数，并进行拼接
        
        Map<String, String[]> parameterMap = request.getParameterMap();
        Iterator<Entry<String, String[]>> iterator = parameterMap.entrySet().iterator();
        while(iterator.hasNext()){
            Entry<String, String[]> entry = iterator.next();
            String[] values = entry.getValue();
            for(String param :values){
                // ctsynonce and kdcdc from the caller are not forwarded; kdcdc is added again
                // below, set to the resolved account id.
                if(!"ctsynonce".equals(entry.getKey()) && !"kdcdc".equals(entry.getKey())){
                	uriBuilder.addParameter(entry.getKey(), param);//添加到url尾部
                }
            }
        }

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerkey = headerNames.nextElement();
            // Cookie is dropped, and Content-Length and Transfer-Encoding are left for HttpClient
            // to set for the new body, since it rejects requests that already carry them; kdcdc
            // and accountId headers are not copied either. Names match in any letter case, as
            // containers may report them in lower case.
            if("Cookie".equalsIgnoreCase(headerkey) || "Content-Length".equalsIgnoreCase(headerkey) || "Transfer-Encoding".equalsIgnoreCase(headerkey) || "kdcdc".equalsIgnoreCase(headerkey) || "accountId".equalsIgnoreCase(headerkey)) continue;
            httpRequest.addHeader(headerkey, request.getHeader(headerkey));//添加到request变量中
        }
        httpRequest.setURI(new URI(request.getRequestURI()));
        // The token is sent both as the accessToken header and as the access_token query
        // parameter.
        String accessToken = getAccessToken(tenantCode, accountId);
        httpRequest.addHeader("accessToken", accessToken);//添加到request变量中
        httpRequest.addHeader("api", "true");
        uriBuilder.addParameter("access_token", accessToken);//添加到url尾部
        uriBuilder.addParameter("kdcdc",accountId);

        httpRequest.addHeader("ctsy_request", "true");
        // 将URIBuilder实例构造成URI对象
        httpRequest.setURI(uriBuilder.build());
        if (httpRequest instanceof HttpPost){
            HttpPost httpPost = (HttpPost)httpRequest;
            //把当前请求流设置到目标对象中
            InputStreamEntity inputStreamEntity = new InputStreamEntity(request.getInputStream());
            httpPost.setEntity(inputStreamEntity);
        }

        // 在目标服务器做中转，获取目标服务器的输入流后，将其写入至原请求中 
        // The client and the reply are closed once the reply is copied, which releases the
        // connection.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse httpResponse = client.execute(httpRequest)) {
            // 遍历httpResponse的header，并将其设置到response中 
            Header[] allHeaders = httpResponse.getAllHeaders();
            // Headers are copied with setHeader, so a repeated header name keeps only its last value.
            // Hop-by-hop headers such as Transfer-Encoding and Connection describe the connection
            // to the tenant server only, and are not copied.
            for(Header header: allHeaders){
                if (HOP_BY_HOP_HEADERS.contains(header.getName().toLowerCase(Locale.ROOT))) continue;
                response.setHeader(header.getName(), header.getValue());
            }
            // A reply without a body, such as 204, has no entity; one without Content-Type has no
            // such header to set.
            HttpEntity entity = httpResponse.getEntity();
            //获取到中转结果的返回结果中Content-Type属性，并更新当前响应的header。
            Header contentTypeHeader = entity == null ? null : entity.getContentType();
            if (contentTypeHeader != null) {
                String value = contentTypeHeader.getValue();
                String name = contentTypeHeader.getName();
                response.setHeader(name, value);
            }
            // 设置status
            response.setStatus(httpResponse.getStatusLine().getStatusCode());
            if (entity != null) {
                // 获取inputStream
                InputStream content = entity.getContent();
                // 获取响应流 
                ServletOutputStream outputStream = response.getOutputStream();
                // 复制流
                IOUtils.copy(content, outputStream, 2048);
            }
        }
    }
    
    /**
     * 通过当前请求参数中的ctsynonce串判断是否是ctsy接口调用
     * @param request
     *               具体的请求体
     * @return
     */
    public static boolean isCtsyRequest(HttpServletRequest request){
    	// True only when ctsynonce is present and resolves to a non-blank value; unlike
    	// redirectHttpAction, no comma check is made here.
    	String ctsynonce = request.getParameter("ctsynonce");
    	if(StringUtils.isBlank(ctsynonce)) {
    		return false;
    	}
    	
    	String ctsynonceVal = CtsyListShowParameter.getCtsynonceVal(ctsynonce);
    	if (StringUtils.isBlank(ctsynonceVal)) {
            return false;
        }
        return true;
    }
    
    private static String getAccessToken(String tenantCode, String accountId) {
    	// A new service instance is created on each call.
    	CtsyApiDispatchServiceImpl dispatchService = new CtsyApiDispatchServiceImpl();
    	return dispatchService.getAccessToken(tenantCode, accountId);
    }
    
}
