/*
 * Streams an attachment to the HTTP response under a password, and builds password-protected ZIPs
 * for batch downloads. docx, pptx and xlsx files are encrypted directly through the privacy-center
 * helper. Any other file is written to a local staging directory, packed into a ZIP with standard
 * ZIP encryption, and copied to the response. Passwords arrive encrypted and go through
 * decryptPassWord before use. batchDownloadEncrypt walks a tree of files and folders recursively,
 * staging each file locally before adding it to the caller's ZIP, and staged files are deleted in
 * finally blocks.
 */
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.model.WaterMarkSource;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.util.EncryptUtils;
import kd.bos.util.SecurityUtils;
import kd.bos.zip.ZipFile;
import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;
import kd.bos.zip.model.enums.CompressionLevel;
import kd.bos.zip.model.enums.CompressionMethod;
import kd.bos.zip.model.enums.EncryptionMethod;

import org.apache.commons.io.FilenameUtils;

public class EncryptDownloadUtil {

	private static final Log log = LogFactory.getLog(EncryptDownloadUtil.class);
	static final byte buffer[] = new byte[8192];
	private static final String USER_AGENT = "USER-AGENT";
	private static final String CONTENT_DISPOSITION = "Content-Disposition";
	private static final String UTF_8 = "UTF-8";
	private static final String ANDROID = "Android";
	private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";
	private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	private static final String BOS_SVC_COMMON = "bos-svc-common";
	/**
	 * Extensions that are encrypted in place rather than zipped; packZip compares against them
	 * case-insensitively.
	 */
	private static final String[] ENCRYPT_DIRECT = { "docx", "pptx", "xlsx" };

	public static final String ERROR = "error";

	/**
	 * Headers are set before any body bytes are written. If originFileIn is null, the stream is
	 * fetched from url. For example, "report.pdf" is served as "report.zip", while "plan.XLSX"
	 * keeps its name and is encrypted directly.
	 */
	public static void encryptDownLoad(HttpServletRequest request, HttpServletResponse response, String url,
			String fileName, String password, InputStream originFileIn) throws IOException {
		BufferedInputStream in = null;
		OutputStream out = null;
		String downloadName = fileName;
		String zipForLocalUrl = null;
		// Staging directory for this download; the finally block empties it and then deletes it on
		// every path, including the early return.
		File saveDir = FileHandlerUtil.createSaveDir("encrypt");
		boolean packZip = packZip(fileName);
		if (packZip) {
			// 无扩展名的文件名整体加上.zip
			downloadName = org.apache.commons.lang3.StringUtils.substringBeforeLast(fileName, ".") + ".zip";
		}
		// Runs before getOutputStream, because headers must be in place before the response body
		// starts.
		setResponse(request, response, downloadName);

		try {
			if (null == originFileIn) {
				// URLs carrying this temp-file marker are read from the temp-file cache; all
				// others go to the attachment file service.
				if (url.contains("tempfile/download.do?configKey")) {
					// 临时文件从缓存读取
					TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					originFileIn = cache.getInputStream(url);
				} else {
					originFileIn = FileServiceFactory.getAttachmentFileService().getInputStream(url);
				}
			}
			// The watermark is applied before encryption, so it ends up inside the protected
			// content.
			boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName, request);
			if (isAddDownloadWaterMark) {
				String fId = request.getParameter("fId");
				boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
				WaterMarkSource waterMarkSource = fromOnlyOffice ? WaterMarkSource.ATTACHMENT_PREVIEW
						: WaterMarkSource.ATTACHMENT_DOWNLOAD;
				originFileIn = WaterMarkKit.addWaterMark(fId, fileName, originFileIn, waterMarkSource);
			}

			out = response.getOutputStream();
			String decryptPassword = decryptPassWord(password);
			// This is the direct-encryption path for Office formats. The return still passes
			// through the finally block, which closes the streams and removes saveDir.
			if (!packZip) {
				PrivacyCenterServiceHelper.buildEncryptDoc(originFileIn, out, decryptPassword);
				out.flush();
				return;
			}
			// The file is written into saveDir because createZipForEncrypt zips every file it
			// finds there.
			FileHandlerUtil.flushToLocal(fileName, "", originFileIn, saveDir, false);
			// passwordEncrypt is false because the password was already decrypted on the line
			// above.
			zipForLocalUrl = createZipForEncrypt(downloadName, saveDir, decryptPassword, false);
			in = new BufferedInputStream(Files.newInputStream(
					new File(FilenameUtils.getFullPath(SecurityUtils.normalize(zipForLocalUrl)),
							FilenameUtils.getName(SecurityUtils.normalize(zipForLocalUrl))).toPath()));

			// 每次请求使用独立缓冲区，避免并发下载互相覆盖
			byte[] readBuffer = new byte[8192];
			int len;
			while ((len = in.read(readBuffer)) != -1) {
				out.write(readBuffer, 0, len);
			}
			out.flush();
		} catch (Exception e) {
			log.error(e);
			// 失败时不关闭输出流，以免空的或不完整的文件作为成功响应结束；由调用方返回错误
			out = null;
			// The message is the url with the "error" suffix, and the original exception is kept
			// as the cause.
			throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
		} finally {
			FileSecurityUtil.safeClose(out);
			FileSecurityUtil.safeClose(in);
			FileSecurityUtil.safeClose(originFileIn);

			// Children are deleted before the directory itself is deleted on the next step.
			File[] tempFiles = saveDir.listFiles();
			if (null != tempFiles) {
				for (File dirFile : tempFiles) {
					FileSecurityUtil.safeDeleteFile(dirFile);
				}
			}
			FileSecurityUtil.safeDeleteFile(saveDir);
			// The ZIP lives in java.io.tmpdir, not in saveDir, so it is removed separately.
			if (null != zipForLocalUrl) {
				FileSecurityUtil.safeDeleteFile(new File(
						FilenameUtils.getFullPath(SecurityUtils.normalize(zipForLocalUrl)),
						FilenameUtils.getName(SecurityUtils.normalize(zipForLocalUrl))));
			}

		}
	}

	/**
	 * Adds every entry that listFiles returns for saveDir to a new encrypted ZIP. It throws
	 * KDBizException when the directory is missing or empty. It returns the absolute path of a
	 * file in java.io.tmpdir that the caller must delete; for example, "x/report.zip" becomes
	 * "<uuid>_report.zip".
	 */
	public static String createZipForEncrypt(String fileName, File saveDir, String password, boolean passwordEncrypt) {

		File[] files = saveDir.listFiles();
		if (files == null || files.length == 0) {
			throw new KDBizException(ResManager.loadKDString("本地缓存目录里没有文件", "FileHandlerUtil_3", BOS_SVC_COMMON));
		}
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
		parameters.setCompressionLevel(CompressionLevel.NORMAL);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		File tempZipFile;
		try {
			// When passwordEncrypt is true, the password is still in encrypted form and is
			// decrypted here.
			String decryptPassword = password;
			if (passwordEncrypt) {
				decryptPassword = decryptPassWord(password);
			}

			// 每次请求使用独立的临时压缩包，避免同名文件的并发下载互相写入或删除
			tempZipFile = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID() + "_" + FilenameUtils.getName(fileName));
			ZipFile zipFile = new ZipFile(tempZipFile, decryptPassword.toCharArray());
			// Entry names inside the ZIP are encoded as GBK.
			zipFile.setCharset(Charset.forName("GBK"));
			for (File file : files) {
				zipFile.addFile(file, parameters);
			}

		} catch (Exception e) {
			// Any failure is rethrown as a KDException whose message embeds the cause's message.
			throw new KDException(e, new ErrorCode("", String
					.format(ResManager.loadKDString("生成压缩包失败：%s", "FileHandlerUtil_4", BOS_SVC_COMMON), e.getMessage())));
		}
		return tempZipFile.getAbsolutePath();
	}

	/**
	 * Writes an encrypted ZIP into the caller-supplied tempFile, so tempFile must not be null.
	 * Top-level files go first at the ZIP root, and then each folder subtree follows.
	 */
	public static void batchDownloadEncrypt(BatchDownloadRequest request, File tempFile, String password) {
		if (null == tempFile) {
			throw new KDBizException("temp file is null");
		}
		File saveDir = FileHandlerUtil.createSaveDir("encrypt_batch");
		try {
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(CompressionMethod.DEFLATE);
			parameters.setCompressionLevel(CompressionLevel.NORMAL);
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			// The password is decrypted once here, and the result is shared by every entry added
			// below.
			password = decryptPassWord(password);

			ZipFile zipFile = new ZipFile(tempFile, password.toCharArray());
			zipFile.setCharset(Charset.forName("GBK"));
			// An empty path places these files at the ZIP root.
			filesZip(request.getFiles(), "", saveDir, zipFile, parameters);
			DirsZip(request.getDirs(), "", saveDir, zipFile, parameters);
		} catch (Exception e) {
			log.error(e);
			// The cause is only logged, so callers see a generic message.
			throw new KDBizException("file package error");
		} finally {
			File[] tempFiles = saveDir.listFiles();
			if (null != tempFiles) {
				for (File dirFile : tempFiles) {
					FileSecurityUtil.safeDeleteFile(dirFile);
				}
			}
		}
	}

	/**
	 * Android clients get a quoted filename= value; all other clients get the RFC 5987 filename*=
	 * form. URLEncoder turns spaces into "+", so they are replaced with "%20": "my file.zip"
	 * becomes "my%20file.zip".
	 */
	private static void setResponse(HttpServletRequest request, HttpServletResponse response, String fileName)
			throws UnsupportedEncodingException {
		String userAgent = request.getHeader(USER_AGENT);
		response.setCharacterEncoding(UTF_8);
		response.setContentType(APPLICATION_OCTET_STREAM);
		fileName = FileSecurityUtil.getSecurityHeader(fileName);
		if (StringUtils.isNotBlank(userAgent) && userAgent.contains(ANDROID)) {
			response.setHeader(CONTENT_DISPOSITION,
					ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
		} else {
			response.setHeader(CONTENT_DISPOSITION,
					ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
		}
	}

	private static boolean packZip(String fileName) {
		// For a name without a dot, lastIndexOf returns -1, so the whole name is compared: "notes"
		// returns true, and "a.DOCX" returns false.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
		for (String type : ENCRYPT_DIRECT) {
			if (fileExt.equalsIgnoreCase(type)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Together with simpleDirZip, this is mutually recursive, so the recursion depth follows the
	 * nesting of the folder tree; a null array adds nothing.
	 */
	private static void DirsZip(BatchDownloadRequest.Dir[] dirs, String path, File saveDir, ZipFile zipFile,
			ZipParameters parameters) throws ZipException {
		if (dirs != null) {
			for (BatchDownloadRequest.Dir dir : dirs) {
				simpleDirZip(dir, path, saveDir, zipFile, parameters);
			}
		}
	}

	private static void simpleDirZip(BatchDownloadRequest.Dir dir, String path, File saveDir, ZipFile zipFile,
			ZipParameters parameters) throws ZipException {
		String dirname = dir.getName();
		// At the root, "" plus "sub" gives "sub"; under "a", it gives "a/sub".
		String dirInZip = "".equals(path) ? dirname : path + "/" + dirname;
		filesZip(dir.getFiles(), dirInZip, saveDir, zipFile, parameters);
		DirsZip(dir.getDirs(), dirInZip, saveDir, zipFile, parameters);
	}

	private static void filesZip(kd.bos.fileservice.BatchDownloadRequest.File[] files, String path, File saveDir,
			ZipFile zipFile, ZipParameters parameters) throws ZipException {
		if (files != null) {
			for (BatchDownloadRequest.File file : files) {
				// Null file entries are skipped silently.
				if (file != null) {
					packFile2TempDir(file, path, saveDir, zipFile, parameters);
				}
			}
		}
	}

	/**
	 * Fetches one file from the attachment service, stages it in saveDir, and adds it to the ZIP
	 * under path. Any failure aborts the whole batch as a KDException.
	 */
	private static void packFile2TempDir(kd.bos.fileservice.BatchDownloadRequest.File file, String path, File saveDir,
			ZipFile zipFile, ZipParameters parameters) {
		String url = file.getUrl();
		String entryName = file.getName();
		InputStream originFileIn = null;

		try {
			originFileIn = FileServiceFactory.getAttachmentFileService().getInputStream(url);
			String filepath = FileHandlerUtil.flushToLocal(entryName, "", originFileIn, saveDir, false);
			if (kd.bos.util.StringUtils.isNotEmpty(path)) {
				// The folder is set on the shared parameters object, so it also applies to later
				// additions until another non-empty path replaces it.
				parameters.setRootFolderNameInZip(path);
			}
			zipFile.addFile(
					new File(FilenameUtils.getFullPath(SecurityUtils.normalize(filepath)),
							FilenameUtils.getName(SecurityUtils.normalize(filepath))),
					parameters);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, url + ERROR);
		} finally {
			FileSecurityUtil.safeClose(originFileIn);
		}
	}

	/**
	 * First URL-decodes the password and then decrypts it. If that throws, for example on
	 * malformed percent escapes, it retries decrypting the raw string. An exception from the retry
	 * propagates to the caller.
	 */
	private static String decryptPassWord(String password) {
		String decryptPassword;
		try {
			decryptPassword = EncryptUtils.decrypt(null, URLDecoder.decode(password, "utf-8"));
		} catch (Exception e) {
			log.error("decryptPassword failed：", e);
			decryptPassword = EncryptUtils.decrypt(null, password);
		}
		return decryptPassword;
	}
}
