/*
 * Defines how an attachment-download handler turns a request into the attachment's storage path.
 * It offers two helpers: one tests whether an id Base64-decodes to text containing "@", and one
 * URL-decodes a path parameter and passes it to FilePathUtil.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * 附件下载处理：根据请求得到附件的存储路径
 */
public interface IAttachHandle {

	String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException;

	/**
	 * attachId是否为Base64编码的"pkId@entityNum[@x]"
	 */
	default Boolean encodeAttachId(String attachId) {
		if (attachId == null || attachId.isEmpty()) {
			return false;
		}
		try {
			// Malformed Base64 makes decode throw IllegalArgumentException, and that case is
			// reported as false.
			return new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8).contains("@");
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * 下载地址中path=的值转为附件存储路径
	 */
	default String dealPath(String pathParam) throws UnsupportedEncodingException {
		return FilePathUtil.dealPath(URLDecoder.decode(pathParam, "UTF-8"), "attach");
	}
}
