/*
 * Servlet-style entry points called back by the WPS online editor. Most handlers only log the
 * request URL and parameters or answer with an empty JSON body. saveFileForWps does the real work:
 * it reads the uploaded file and chooses the file id and a save handler from the isPrivate and
 * isYozo request flags. It then writes that handler's response back as JSON.
 */
package kd.bos.svc.attachment.wps.action;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.edit.WpsEditHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.yozo.YozoDocumentHandle;
import kd.sdk.annotation.ScriptDeprecated;

@ScriptDeprecated
public class WpsAttachAction {
	
	private static Log log = LogFactory.getLog(WpsAttachAction.class);

	/**
	 * Acknowledges the request with status 200 and an empty JSON payload; this method itself
	 * renames nothing.
	 */
	public static void renameForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("enter renameForWps");
		response.setStatus(200);
		ActionUtil.writeResponseJson(response,"");
	}

	/**
	 * online, version and history only log the request at debug level and write nothing to the
	 * response.
	 */
	public static void online(HttpServletRequest request, HttpServletResponse response) {
		
		log.debug("online  ... getRequestURL() is "+request.getRequestURL().toString());
		log.debug("online  ... get paramMap is "+SerializationUtils.toJsonString(request.getParameterMap()));
	}

	public static void version(HttpServletRequest request, HttpServletResponse response) {
		log.debug("version  ... getRequestURL() is "+request.getRequestURL().toString());
		log.debug("version  ... get paramMap is "+SerializationUtils.toJsonString(request.getParameterMap()));
	}

	public static void history(HttpServletRequest request, HttpServletResponse response) {
		log.debug("history  ... getRequestURL() is "+request.getRequestURL().toString());
		log.debug("history  ... get paramMap is "+SerializationUtils.toJsonString(request.getParameterMap()));
	}

	public static void saveFileForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("enter saveFileForWps");
		InputStream in = null;
		try {
			String identifyType = request.getParameter("p");
			
			//获取文件id
			String fileId = request.getHeader("x-weboffice-file-id");
			log.debug("wps save file get fileId is:"+fileId);
			//判断上传的文件是否为私链附件
			boolean isPrivate = "1".equals(request.getParameter("isPrivate"));
			//判断上传的文件是否为永中文档
			boolean iSYozo = "1".equals(request.getParameter("isYozo"));
			
			// File id source: private attachments keep the X-Weboffice-File-Id header, Yozo
			// documents take the fileId query parameter, and all other uploads keep the header
			// read above. isPrivate wins when both flags are 1.
			if(isPrivate) {
				//私链附件返回时文件ID要存在X-Weboffice-File-Id
				fileId = request.getHeader("X-Weboffice-File-Id");
			}else if(iSYozo){
				//永中文档上传文件id从fileId中获取
				fileId = request.getParameter("fileId");
				
			}
			String customEditInfo = request.getParameter("customEditInfo");
			log.debug("get param p is:"+identifyType+",customEditInfo:"+customEditInfo);
			// The multipart body is parsed once here; the stream taken from it goes to exactly one
			// save handler and is closed in finally.
			FileItem fileItem = FileItemParser.parseHttpRequest(request);
			in = fileItem.getInputStream();
			String fileName = fileItem.getFileName();
			log.debug("get file name from file item:"+fileName);
			String resData;
			//判断上传的文件是否为私链附件
			if(isPrivate) {
				 //判断上传的文件是否为临时文件
				 boolean isTempFile = "1".equals(request.getParameter("isTempFile"));
				 // Only private attachments receive the isTempFile flag; Yozo saves receive
				 // neither customEditInfo nor the temp flag.
				 resData= WpsPrivateHandle.saveFile(identifyType, fileName, in,fileId,customEditInfo,isTempFile);
			} else if(iSYozo) {
				resData = YozoDocumentHandle.saveDocument(identifyType, fileName, in, fileId);
			} else{
				resData= WpsEditHandle.saveFile(identifyType, fileName, in,fileId,customEditInfo);
			}
			response.setStatus(200);
			ActionUtil.writeResponseJson(response,resData);
			
		} catch (Exception e) {
			// Any failure, including a parsing or handler error, yields status 500 with a fixed
			// message instead of the handler's response.
			log.error("saveFileForWps error",e);
			response.setStatus(500);
			ActionUtil.writeResponseJson(response,"saveFileForWps error");
		} finally {
			// Runs on both paths; in stays null when parsing fails before the stream is obtained.
			FileSecurityUtil.safeClose(in);
		}
		
	}

	public static void createNewFileForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("createNewFileForWps  ... getRequestURL() is "+request.getRequestURL().toString());
		log.debug("createNewFileForWps  ... get paramMap is "+SerializationUtils.toJsonString(request.getParameterMap()));
	}

	public static void getUserInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("enter getUserInfoForWps");
		// All ids values are passed on together as an array, and the JSON built by WpsEditHandle
		// is returned with status 200.
		String[] userIds = request.getParameterValues("ids");
		String resData = WpsEditHandle.getUserInfoForWps(userIds);
		response.setStatus(200);
		ActionUtil.writeResponseJson(response, resData);
	}
}
