/*
 * Screens uploaded attachment streams and returns a stream the caller should keep using.
 * fileSecurityVerification picks the checks from the extension, or from the detected content type
 * when the extension names no checked type. Spreadsheets are scanned for DDE launches, risky
 * formulas and script fragments, archives for compression bombs, empty members and banned member
 * types (recursing into nested archives), and PDFs for JavaScript names in the catalog. Each
 * checker marks the BufferedInputStream with an unbounded limit and resets it in finally, so the
 * stream comes back rewound; the zip-based checks spool to a temp file and hand back a new stream
 * through a one-element array. Refusals surface as KDBizException with CHECK_FILE_ERROR, and
 * passWithError decides whether unreadable files pass; isForbidUpload applies the blacklist and
 * whitelist, and addSecurityWaterMark adds a hidden image mark.
 */
package kd.bos.file.security;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.impl.WatermarkService;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FileTypeUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;

//file检测类
public class FileChecker {

	private static Log log = LogFactory.getLog(FileChecker.class);

	/**
	 * Extensions routed to checkExcelFile; whether the content is scanned as text or as a zip
	 * package is then decided from the bytes by isCsvOrXls, not by this set.
	 */
	private static Set<String> excelFileTypeList = new HashSet<String>(5);

	/**
	 * Routes a file to checkZipFile and, inside checkZipSubFiles, marks a member as a nested
	 * archive to check recursively.
	 */
	private static Set<String> zipFileTypeList = new HashSet<String>(1);

	private static Set<String> pdfFileTypeList = new HashSet<String>(1);

	/**
	 * Seed for getCsvFormulaList; checkCsvAndXlsFormula repeats its loop once per entry but uses
	 * the entries only in its debug log.
	 */
	private static Set<String> csvFormulaList = new HashSet<String>();

	/**
	 * Strips non-printing characters from a CSV cell before its first character is tested, so an
	 * invisible prefix cannot hide a leading formula tag.
	 */
	private static Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");

	/**
	 * Looked up with an extension already lower-cased under Locale.ENGLISH, so 'PHOTO.PNG' matches
	 * 'png'.
	 */
	private static final List<String> supportPicTypeList = Arrays.asList("bmp", "jpg", "png", "jpeg");

	static {
		// 0、构造要检测的excel后缀名
		excelFileTypeList.add("xls");
		excelFileTypeList.add("xlsx");
		excelFileTypeList.add("xlsm");
		excelFileTypeList.add("xlsb");
		excelFileTypeList.add("csv");
		// 1、构造要检测的zip后缀名
		zipFileTypeList.add("zip");
		// 2、构造要检测的pdf后缀名
		pdfFileTypeList.add("pdf");
		//3、可以执行代码的公式csv文件内容
		csvFormulaList.add("=1+cmd|' /C calc'!A0");
	}

	/**
	 * 校验附件是否存在安全隐患。<br>
	 * 目前只检测excel、zip、pdf格式的文件。
	 **/
	public static InputStream fileSecurityVerification(InputStream in, String fileName) {
		// 若文件名为null，则无法检测其安全性。
		if (fileName == null) {
			// Without a name there is no extension to route on, so the original, unbuffered stream
			// is returned unchecked.
			return in;
		}

		// A name with no dot makes lastIndexOf return -1, so the whole name becomes the extension,
		// e.g. 'README' is looked up as 'readme' and matches no set.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
		fileExt = fileExt.toLowerCase(Locale.ENGLISH);

		boolean isExcel = false;
		boolean isZip = false;
		boolean isPdf = false;

		if (excelFileTypeList.contains(fileExt)) {
			isExcel = true;
		}
		if (zipFileTypeList.contains(fileExt)) {
			isZip = true;
		}
		if (pdfFileTypeList.contains(fileExt)) {
			isPdf = true;
		}

		// Every later path reads through this wrapper because the checkers rely on mark and reset;
		// callers must continue with the returned stream, not the one they passed in.
		BufferedInputStream buffInputStream = new BufferedInputStream(in);

		// Unchecked extensions are still sniffed by content, so a spreadsheet, archive or PDF
		// renamed to another extension is checked under its detected type.
		if (!isExcel && !isZip && !isPdf) {
			// 获取真实文件类型，获取不到或与后缀一致则直接返回
			String fileRealExt = fileExt;
			try {
				// If detection throws, fileRealExt keeps the declared extension, which then
				// matches the equality test below and the stream is returned unchecked.
				fileRealExt = FileTypeUtil.getFileType(buffInputStream);
			} catch (IOException e) {
				log.error("[附件安全校验：获取真实文件类型错误]" + e);
			}
			if (StringUtils.isEmpty(fileRealExt)) {
				return buffInputStream;
			}

			if (StringUtils.equalsIgnoreCase(fileRealExt, fileExt)) {
				return buffInputStream;
			}

			// 根据真实文件类型重新判断是否需要检测
			String[] fileRealExtArr = fileRealExt.split(",");
			for (String fileRealExtTmp : fileRealExtArr) {
				if (excelFileTypeList.contains(fileRealExtTmp)) {
					isExcel = true;
					// 后缀不是真实类型之一时，按真实类型检测公式
					if (!Arrays.asList(fileRealExtArr).contains(fileExt)) {
						fileExt = fileRealExtTmp;
					}
				}
				if (zipFileTypeList.contains(fileRealExtTmp)) {
					isZip = true;
				}
				if (pdfFileTypeList.contains(fileRealExtTmp)) {
					isPdf = true;
				}
			}
			if (!isExcel && !isZip && !isPdf) {
				return buffInputStream;
			}

		}

		FileCheckResult fileCheckResult = FileCheckResult.pass();
		// 获取租户配置
		String passWithErrorStr = SystemParamsUtils.getCustomParam("SVC_FILE_PASSWITHERROR");
		boolean passWithError = true;
		if (StringUtils.equals(passWithErrorStr, "false")) {
			passWithError = false;
		}

		// 检测excel
		if (isExcel) {
			// The one-element array lets checkExcelFile swap in a stream over its temp file; when
			// it spools, the original stream has been read to the end and must not be used again.
			BufferedInputStream[] bufferedInputStreams = new BufferedInputStream[] { buffInputStream };
			fileCheckResult = checkExcelFile(bufferedInputStreams, fileExt, passWithError);
			if (!fileCheckResult.isCheckReuslt()) {
				throw new KDBizException(new ErrorCode("CHECK_FILE_ERROR", fileCheckResult.getErrorMsg()));
			}
			// 将bufferedInputStreams[0]重新赋给buffInputStream
			buffInputStream = bufferedInputStreams[0];
		}

		// 检测zip
		if (isZip) {
			// A non-empty public parameter form always decides; only an empty form falls back to
			// the tenant property, which defaults to checking archives, unlike the PDF and
			// spreadsheet checks that default to off.
			Map<String, Object> securityParam = ServiceSvcFactory
					.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_filesecurityparam");
			boolean checkZip = securityParam.size() == 0
					? SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.zip", Boolean.TRUE)
					: Boolean.parseBoolean(String.valueOf(securityParam.get("compresssecurity")));

			Map<String, String> customParameterFromCache = SystemParamServiceHelper
					.loadCustomParameterFromCache(new CustomParam());
			// A missing CLOSE_BOOM_ZIP_CHECK value parses as false, which keeps the
			// compression-ratio check on.
			boolean closeBoomZipCheck = Boolean.parseBoolean(customParameterFromCache.get("CLOSE_BOOM_ZIP_CHECK"));

			// zip炸弹判定的压缩比上限
			int multiple = 100;

			BufferedInputStream[] bufferedInputStreams = new BufferedInputStream[] { buffInputStream };
			// Archives return from here, so the PDF branch below is skipped; the returned stream
			// reads the temp-file copy from its start.
			return checkZipFile(fileName, passWithError, checkZip, closeBoomZipCheck, bufferedInputStreams, multiple);
		}

		// 检测PDF
		if (isPdf) {
			// checkPdfFile rewinds buffInputStream itself, so the same stream is returned below.
			fileCheckResult = checkPdfFile(buffInputStream, passWithError);
			if (!fileCheckResult.isCheckReuslt()) {
				throw new KDBizException(new ErrorCode("CHECK_FILE_ERROR", fileCheckResult.getErrorMsg()));
			}
		}
		return buffInputStream;

	}
	
    /**
     * Spools the archive to a temp file because ZipFile needs random access, gives the caller a
     * new stream over that copy, and reports refusals by throwing instead of returning a result;
     * checkZipSubFiles also calls it for nested archives.
     */
    private static BufferedInputStream checkZipFile(String fileName, boolean passWithError, boolean checkZip,
            boolean closeBoomZipCheck, BufferedInputStream[] bufferedInputStreams, int multiple) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "zip");

            FileUtils.copyInputStreamToFile(bufferedInputStreams[0], tempFile);
            // From here the caller's slot points at the temp-file stream; the original was drained
            // by the copy and cannot be rewound.
            bufferedInputStreams[0] = new BufferedInputStream(new FileInputStream(tempFile));

            // bufferedInputStream用完后需要进行reset，来保证重复利用
            bufferedInputStreams[0].mark(Integer.MAX_VALUE);
            // With both the member scan and the bomb check off there is nothing to inspect; the
            // finally block still rewinds the stream and deletes the temp file before the return
            // completes.
            if (!checkZip && closeBoomZipCheck) {
                return bufferedInputStreams[0];
            }
            try (ZipFile zipFile = new ZipFile(tempFile)) {
                // 遍历zip里的每一个文件，检测zip炸弹；checkZip为true时还校验每个子文件是否安全
                FileCheckResult fileCheckResult = checkZipSubFiles(zipFile, fileName, checkZip, closeBoomZipCheck,
                        passWithError, multiple);

                if (!fileCheckResult.isCheckReuslt()) {
                    throw new KDBizException(new ErrorCode("CHECK_FILE_ERROR", fileCheckResult.getErrorMsg()));
                }
            } catch (IOException e) {
                log.error("checkZipFile bufferedInputStream error is ", e);
                // Only IOExceptions from opening or reading the archive arrive here; a
                // KDBizException from a refused check is not caught and propagates to the caller.
                if (passWithError) {
                    return bufferedInputStreams[0];
                } else {
                    // passWithError为false：文件损坏而无法检测时拒绝
                    FileCheckResult fileCheckResult = FileCheckResult.fileBrokenRefuse();
                    throw new KDBizException(new ErrorCode("CHECK_FILE_ERROR", fileCheckResult.getErrorMsg()));
                }
            }
        } catch (IOException e) {
            // Reached when the temp file cannot be created or filled; this is reported as a disk
            // problem and thrown regardless of passWithError.
            log.error("checkExcelFile bufferedInputStream create tmpFile error is ", e);
            FileCheckResult fileCheckResult = FileCheckResult.diskRefuse();
            throw new KDBizException(new ErrorCode("CHECK_FILE_ERROR", fileCheckResult.getErrorMsg()));
        } finally {
            // Runs on every exit, including the early return and thrown refusals, so a returned
            // stream starts at its first byte; a reset failure is only logged.
            try {
                // bufferedInputStream用完后需要进行reset，来保证重复利用
                bufferedInputStreams[0].reset();
            } catch (IOException e) {
                log.error("checkZipFile bufferedInputStream reset error is ", e);
            }
            if (tempFile != null) {
                // A failed delete is only logged, leaving the copy in the temp directory.
                boolean success = tempFile.delete();
                if (!success) {
                    log.error("checkZipFile delete tmpFile error is ", tempFile.getName());
                }
            }
        }
        return bufferedInputStreams[0];
    }

	/**
	 * Inspects the string form of each value in the document catalog dictionary for the JS or
	 * JavaScript name and returns a result instead of throwing; the stream is rewound on every
	 * exit.
	 */
	private static FileCheckResult checkPdfFile(BufferedInputStream in, boolean passWithError) {
		Map<String, Object> securityParam = ServiceSvcFactory
				.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_filesecurityparam");
		// PDF checking is off by default: with no public parameters the tenant property
		// check.file.pdf decides, defaulting to FALSE.
		Boolean checkPdf = securityParam.size() == 0
				? SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.pdf", Boolean.FALSE)
				: Boolean.parseBoolean(String.valueOf(securityParam.get("pdfsecurity")));
		if (!checkPdf) {
			return FileCheckResult.pass();
		}
		// bufferedInputStream用完后需要进行reset，来保证重复利用
		in.mark(Integer.MAX_VALUE);
		PDDocument document = null;
		try {
			// 解析PDF文件
			document = PDDocument.load(in);
			Collection<COSBase> cosBases = document.getDocumentCatalog().getCOSObject().getValues();
			for (COSBase curCosBase : cosBases) {
				String toStringValue = curCosBase.toString();
				if (curCosBase instanceof COSObject) {
					// Indirect values are resolved so the name search sees the referenced object
					// rather than the reference wrapper.
					toStringValue = ((COSObject) curCosBase).getObject().toString();
				}
				// pdf脚本安全
				if (toStringValue.contains("COSName{JS}") || toStringValue.contains("COSName{JavaScript}")) {
					String errMsg = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0",
							"bos-attachment");
					return FileCheckResult.refuse(errMsg);
				}
			}
		} catch (Exception e) {
			// passWithError为true：解析出错时放行
			log.error("checkPdfFile bufferedInputStream error is ", e);
			// Any exception, not only IOException, is treated as an unreadable file here.
			if (passWithError) {
				return FileCheckResult.pass();
			} else {
				// passWithError为false：文件损坏而无法检测时拒绝
				return FileCheckResult.fileBrokenRefuse();
			}
		} finally {
			// closeQuietly is a no-op when loading failed and document is still null.
			IOUtils.closeQuietly(document);
			try {
				// bufferedInputStream用完后需要进行reset，来保证重复利用
				in.reset();
			} catch (IOException e) {
				log.error("checkPdfFile bufferedInputStream reset error is ", e);
			}
		}
		return FileCheckResult.pass();
	}

	/**
	 * 检测excel文件中是否存在外部链接、恶意公式或脚本
	 **/
    private static FileCheckResult checkExcelFile(BufferedInputStream[] in, String fileExt, boolean passWithError) {
        // Dispatches by content: non-zip data goes to the text scan, while zip packages are
        // spooled to a temp file and selected XML parts are read line by line for DDE launches,
        // formula calls and script fragments.
        Map<String, Object> securityParam = ServiceSvcFactory
                .getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_filesecurityparam");
		// Spreadsheet checking is off by default: without public parameters the tenant property
		// check.file.security decides, defaulting to FALSE.
		Boolean checkExcel = securityParam.size() == 0
				? SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.security",
                Boolean.FALSE)
				: Boolean.parseBoolean(String.valueOf(securityParam.get("excelsecurity")));
        log.debug("check.file.security is " + checkExcel);
        if (!checkExcel) {
            return FileCheckResult.pass();
        }
        FileCheckResult fileCheckResult = FileCheckResult.pass();

        // bufferedInputStream用完后需要进行reset，来保证重复利用
        in[0].mark(Integer.MAX_VALUE);

        log.debug("zipEntry " + "checkExcelFile ---- isCsvOrXls begin ");
        // isCsvOrXls resets the stream after probing it, so it depends on the mark set just above;
        // xls and csv land here because neither is a zip package.
        if (isCsvOrXls(in[0])) {
            // 说明是XLS或CSV文件
            return checkCsvAndXlsFile(in[0], fileExt, passWithError);
        }
        log.debug("zipEntry " + "checkExcelFile ---- isCsvOrXls end ");


        // 超过100MB的条目不校验
        int byteCount = 100 * 1024 * 1024;

        File tempFile = null;
        try {
            // ZipFile needs the central directory at the end of the file, which a forward-only
            // stream cannot offer, hence the temp-file copy.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "zip");

            FileUtils.copyInputStreamToFile(in[0], tempFile);
            in[0] = new BufferedInputStream(Files.newInputStream(tempFile.toPath()));

            // bufferedInputStream用完后需要进行reset，来保证重复利用
            in[0].mark(Integer.MAX_VALUE);
        } catch (IOException e) {
            log.error("checkExcelFile bufferedInputStream create tmpFile error is ", e);
            // Temp-file problems are refused regardless of passWithError.
            return FileCheckResult.diskRefuse();
        }
        try {
            try (ZipFile zipFile = new ZipFile(tempFile)) {

                for (Enumeration<ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements();) {
                    ZipArchiveEntry zipEntry = entries.nextElement();

                    // 条目超过100MB则不校验跳过
                    long size = zipEntry.getSize();
                    // getSize returns -1 when the size is unrecorded, which is below the limit, so
                    // such entries are still scanned; an entry of exactly 104857600 bytes (100 MB)
                    // is skipped.
                    if (size >= byteCount) {
                        continue;
                    }

                    String fileName = zipEntry.getName();
                    InputStream zipIn = zipFile.getInputStream(zipEntry);
                    log.debug("zipEntry begin ---- " + "fileName is " + fileName + " , zipEntry size is " + size);

                    // The first matching line returns commonRefuse at once, so later parts are not
                    // read.
                    if (!zipEntry.isDirectory() && fileName.contains("xl/externalLinks/externalLink")
                            && fileName.endsWith(".xml")) {
                        // Excel文件外部链接恶意数据
                        InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String externalLinkFileContent;
                        while ((externalLinkFileContent = bufferedReader.readLine()) != null) {
                            if (externalLinkFileContent.contains("ddeService=\"cmd\"")
                                    || externalLinkFileContent.contains("ddeService=\"calc\"")) {
                                fileCheckResult = FileCheckResult.commonRefuse();
                                return fileCheckResult;
                            }
                        }
                    } else if (!zipEntry.isDirectory() && fileName.contains("xl/worksheets/sheet")
                            && fileName.endsWith(".xml")) {
                        // Excel文件webshell恶意数据 <f>HYPERLINK
                        InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String sheetFileContent;
                        // Both markers are matched case-sensitively and only in this exact
                        // serialised form, e.g. IMPORTXML counts only inside an element opened as
                        // <f ca="1">.
                        while ((sheetFileContent = bufferedReader.readLine()) != null) {
                            if (sheetFileContent.contains("<f>HYPERLINK")
                                    || sheetFileContent.contains("<f ca=\"1\">IMPORTXML")) {
                                fileCheckResult = FileCheckResult.commonRefuse();
                                return fileCheckResult;
                            }
                        }
                    } else if (!zipEntry.isDirectory() && fileName.equals("xl/workbook.xml")) {
                        // Only the exact part xl/workbook.xml is searched, and only for an
                        // onerror=alert( fragment.
                        InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String sheetFileContent;
                        while ((sheetFileContent = bufferedReader.readLine()) != null) {
                            if (sheetFileContent.contains("onerror=alert(")) {
                                fileCheckResult = FileCheckResult.commonRefuse();
                                return fileCheckResult;
                            }
                        }
                    }
                    // Entries that match none of the three part names are opened and closed
                    // without being read.
                    zipIn.close();
                }
            } catch (Exception e) {
                // Any exception, such as a malformed package or entry, ends the scan;
                // passWithError then chooses between passing and fileBrokenRefuse.
                log.error("checkExcelFile bufferedInputStream read excel error is ", e);
                if (passWithError) {
                    return FileCheckResult.pass();
                } else {
                    // passWithError为false：文件损坏而无法检测时拒绝
                    return FileCheckResult.fileBrokenRefuse();
                }
            }
        } finally {
            // Runs after both refusals and passes: the temp file is removed and in[0], by now the
            // temp-file stream, is rewound to its mark.
            try {
                if (tempFile != null) { // 清理临时文件，避免占用磁盘空间
                    if (!tempFile.delete()) {
                        log.error("delete error");
                    }
                }
                // bufferedInputStream用完后需要进行reset，来保证重复利用
                in[0].reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is ", e);
            }
        }
        return fileCheckResult;
    }

	/**
	 * 判断是XLS、CSV还是XLSX、XLSM  流关闭问题由调用方完成
	 * 
	 * @param in
	 * @return true：xls或csv，false：xlsx或xlsm
	 */
	public static boolean isCsvOrXls(BufferedInputStream in) {
		// xlsx, xlsm其实就是一个zip文件。
		try {
			// getNextEntry returns null when the data does not begin with a local file header, so
			// csv, xls and an empty stream give true while xlsx, xlsm and xlsb packages give
			// false; closing this wrapper would close the caller's stream, so it is left open.
			ZipInputStream zipInputStream = new ZipInputStream(in);
			ZipEntry nextEntry = zipInputStream.getNextEntry();
			return nextEntry == null;
		} catch (IOException e) {
			log.warn("checkExcelFile bufferedInputStream isCsvOrXls error is ", e);
			// A read error counts as a zip package, sending the file to the temp-file scan, where
			// an unreadable archive falls under passWithError.
			return false;
		} finally {
			try {
				// bufferedInputStream用完后需要进行reset，来保证重复利用
				in.reset();
			} catch (IOException e) {
				log.error("checkExcelFile bufferedInputStream reset error is ", e);
			}
		}
	}

	/**
	 * 检测csv、xls文件内容中是否存在恶意公式
	 **/
	private static FileCheckResult checkCsvAndXlsFile(BufferedInputStream in, String fileExt, boolean passWithError) {
		// Precondition: the stream was marked with an unbounded limit, as checkExcelFile does, so
		// reading it to the end can be undone by the reset in finally.
		try {
			// 按缓冲区分段读取文件内容并检测公式
			int byteCount = 5 * 1024 * 1024; // 5mb
			int len = 0;
			byte[] bufArr = new byte[byteCount];

			int readByte;
			// Bytes enter a 5 MB buffer one at a time; each full buffer is decoded as UTF-8 and
			// checked on its own, e.g. a 12 MB file is checked as 5 MB, 5 MB and then a 2 MB
			// remainder.
			while ((readByte = in.read()) != -1) {
				bufArr[len] = (byte) readByte;

				len++;
				if (len == byteCount) { // 缓冲区满了， 重新构建临时缓冲区
					String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
					if (checkCsvAndXlsFormula(fileExt, content)) {
						return FileCheckResult.commonRefuse();
					}

					// A fresh array starts the next chunk; no text is carried over, so each chunk
					// is judged independently.
					bufArr = new byte[byteCount];
					len = 0;
				}
			}

			// 剩余缓冲区
			String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
			// Covers files smaller than one chunk, which never filled the buffer.
			if (checkCsvAndXlsFormula(fileExt, content)) {
				return FileCheckResult.commonRefuse();
			}
		} catch (Exception e) {
			// passWithError为true：解析出错时放行
			log.warn("checkExcelFile checkCsvFile error is ", e);
			if (passWithError) {
				return FileCheckResult.pass();
			} else {
				// passWithError为false：文件损坏而无法检测时拒绝
				return FileCheckResult.fileBrokenRefuse();
			}
		} finally {
			try {
				// bufferedInputStream用完后需要进行reset，来保证重复利用
				in.reset();
			} catch (IOException e) {
				log.error("checkExcelFile bufferedInputStream reset error is ", e);
			}
		}
		return FileCheckResult.pass();
	}

	/**
	 * Returns true when the text should be refused. The body never depends on the current entry,
	 * so every pass gives the same answer for xls and csv, and any other extension falls through
	 * to false.
	 */
	private static boolean checkCsvAndXlsFormula(String fileExt, String content) {
		for(String csvFormula : getCsvFormulaList()) {
			// 1.禁止上传包含风险关键字的xls文件
			if ("xls".equals(fileExt) && contentContainFormulaKeyForXls(content)) {
				log.debug("checkExcelFile .xls file contains csvFormula : " + csvFormula);
				return true;
			}
			// 2.禁止上传包含命令执行的csv文件
			else if ("csv".equals(fileExt)) {
				// A chunk without any keyword skips the per-cell work.
				if (!contentContainFormulaKeyForCsv(content)) { // 无需分行解析
					return false;
				}
				// The chunk is cut at the characters in the bracket class, with whitespace around
				// each cut absorbed, giving cell-like pieces.
				String[] cellValues = content.split("\\s*[,\\r?\\n]\\s*");
				for (int i = 0; i < cellValues.length; i++) {
					String cellValue = cellValues[i];
					cellValue = NotPrintCharPattern.matcher(cellValue).replaceAll("").trim(); // 去除csv不显示字符
					// E.g. the seed cell =1+cmd|' /C calc'!A0 starts with '=' and contains CMD
					// once upper-cased, so it is refused, while a cell reading 'run cmd' has no
					// leading tag and passes.
					boolean startWithFormulaTag = cellValue.startsWith("+") || cellValue.startsWith("-")
							|| cellValue.startsWith("=") || cellValue.startsWith("@") || cellValue.startsWith("<");
					// 在Excel中，如果一个单元格中的内容是以公式或函数开头，那么Excel会将该内容认为是一个计算表达式，并尝试对其进行计算
					// 因此此处：文件内容如果是以加减等号等开头且包含关键字才认为是公式
					if (startWithFormulaTag && contentContainFormulaKeyForCsv(cellValue)) {
						log.debug("checkExcelFile .csv file contains csvFormula : " + cellValue);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断字符串中是否包含xls文件的公式风险关键字
	 * 
	 * @param content
	 * @return
	 */
	private static boolean contentContainFormulaKeyForXls(String content) {
		// Case-sensitive, so 'cmd' matches but 'CMD' does not.
		return content.contains("cmd") || content.contains("_PID_HLINKS") || content.contains("IMPORTXML")
				|| content.contains("onerror=alert(");
	}

	/**
	 * 判断字符串中是否含有csv文件的公式风险关键字
	 * 
	 * @param content
	 * @return
	 */
	private static boolean contentContainFormulaKeyForCsv(String content) {
		// The three word keywords are matched on upper-cased text, so 'cmd' and 'Cmd' both match,
		// but the onerror=alert( fragment is matched on the original text and stays
		// case-sensitive.
		String contentUpperCase = content.toUpperCase();
		return contentUpperCase.contains("CMD") || contentUpperCase.contains("HYPERLINK")
				|| contentUpperCase.contains("IMPORTXML") || content.contains("onerror=alert(");
	}

	/**
	 * 获取csv文件公式风险关键字
	 * 
	 * @return
	 */
	private static Set<String> getCsvFormulaList() {
		// Copies the seed so tenant additions never alter the static set.
		Set<String> formulaList = new HashSet<String>(csvFormulaList);
		String csvFormulaString = SystemPropertyUtils.getProptyByTenant("csv.formula.list",
				RequestContext.get().getTenantId());
		if (csvFormulaString != null) {
			// The tenant value is added only when it contains a comma: 'a,b' adds both parts,
			// while a single 'abc' adds nothing.
			if (csvFormulaString.contains(",")) {
				String[] csvFormulaArray = csvFormulaString.split(",");
				formulaList.addAll(Arrays.asList(csvFormulaArray));
			}
		}
		return formulaList;
	}

    /**
     * Returns the first refusal found while walking the entries in order; passWithError is only
     * forwarded to nested checks, and IOExceptions propagate to checkZipFile.
     */
    private static FileCheckResult checkZipSubFiles(ZipFile zipFile, String zipFileName, boolean checkZip,
            boolean closeBoomZipCheck, boolean passWithError, int multiple) throws IOException {
        // Sizes accumulate across entries, so the ratio tested after each entry covers every file
        // so far, e.g. 500000 original bytes against 4000 compressed gives 125, above the default
        // limit of 100.
        long originalSize = 0;
        long compressedSize = 0;
        try {
            // 累计原始大小与压缩大小，通过压缩比判断是否为zip炸弹
            List<ZipArchiveEntry> entryList = Collections.list(zipFile.getEntries());
            for (int i = 0; i < entryList.size(); i++) {
                ZipArchiveEntry zipEntry = entryList.get(i);

                // Only the first entry's comment can raise the limit to 300; the raised limit is
                // also passed on to nested archives checked below.
                if (i == 0) {
                    String comment = zipEntry.getComment();
                    if (StringUtils.equals(comment, "fi.fea.compress")) {
                        multiple = 300; // 第一个条目带有该注释时放宽压缩比上限
                    }
                }

                String comment = zipEntry.getComment();
                String zipSubFileName = zipEntry.getName();
                if (!zipEntry.isDirectory()) {
                    long zipEntrySize = zipEntry.getSize();

                    // 关闭了zip炸弹校验时，无需计算压缩比
                    if (!closeBoomZipCheck && zipEntrySize != 0) {
                        originalSize += zipEntrySize;
                        compressedSize += zipEntry.getCompressedSize();

                        // Multiplying by 1.0 makes the division floating-point, so a ratio of
                        // 100.5 counts as over a limit of 100.
                        boolean overRatio = ((originalSize * 1.0) / compressedSize) > multiple;
                        if (overRatio) {
                            log.debug("checkZipFile find zipboom : " + "file originalSize is " + originalSize
                                    + " , compressedSize is " + compressedSize);
                            return FileCheckResult.boomZipFileRefuse();
                        }
                    }
                    // checkZip为false则不需要对压缩包内的文件进行安全校验
                    if (!checkZip) {
                        continue;
                    }

                    // 压缩包内存在空文件时拒绝
                    if (zipEntrySize == 0) {
                        return FileCheckResult.zipEmptyFileRefuse(zipSubFileName);
                    }

                    // 缓冲区大小受int范围限制，超大文件不做安全检查
                    if (zipEntrySize >= Integer.MAX_VALUE) {
                        continue;
                    }

                    InputStream zipSubFileInputStream = zipFile.getInputStream(zipEntry);
                    // 按实际读取到的内容确定缓冲区大小
                    byte[] zipSubFileContent = IOUtils.toByteArray(zipSubFileInputStream);
                    int bufferSize = zipSubFileContent.length + 1;
                    // zipSubFile的bufferedInputStream一定要带上bufferSize，否则mark的范围不足以容纳整个文件
                    BufferedInputStream bufferedZipSubFileInputStream = new BufferedInputStream(
                            new ByteArrayInputStream(zipSubFileContent), bufferSize);

                    // A null whitelist with zipSubFile true leaves only the blacklist in force; a
                    // refusal is reported under the archive's name with the member's detected
                    // name.
                    FileCheckResult fileCheckResult = isForbidUpload(bufferedZipSubFileInputStream, null, zipSubFileName,
                            true);
                    if (!fileCheckResult.isCheckReuslt()) {
                        return FileCheckResult.zipSubFileRefuse(zipFileName, fileCheckResult.getRealFileName());
                    }

                    String fileExt = zipSubFileName.substring(zipSubFileName.lastIndexOf(".") + 1)
                            .toLowerCase(Locale.ENGLISH);
                    // Reached only with member scanning on; checkZipFile spools the nested archive
                    // to its own temp file under the same limits, a refusal inside throws out of
                    // this method, and the stream it returns is closed at once since nothing else
                    // reads it.
                    if (zipFileTypeList.contains(fileExt)) {
                        // 压缩文件中嵌套压缩文件，递归检测
                        checkZipFile(zipFileName, passWithError, true, closeBoomZipCheck,
                                new BufferedInputStream[] { bufferedZipSubFileInputStream }, multiple).close();
                    }

                    // 流关闭
                    zipSubFileInputStream.close();
                    bufferedZipSubFileInputStream.close();
                }
            }
        } finally {
            // Closed here as well as by the try-with-resources in checkZipFile.
            zipFile.close();
        }
        return FileCheckResult.pass();
    }

	/**
	 * isForbidUpload校验是否禁止上传
	 * 
	 * @param buffInputStream
	 * @param controlWhiteTypeList
	 * @param fileName
	 * @return
	 */
	public static FileCheckResult isForbidUpload(BufferedInputStream buffInputStream, List<String> controlWhiteTypeList,
			String fileName, boolean zipSubFile) {
		// Checks the declared name first and then the name getFileRealName derives from the
		// content, so when detection succeeds a dotted name must pass under both.
		FileCheckResult fileCheckResult = isForbidUpload(controlWhiteTypeList, fileName, zipSubFile);
		if (!fileCheckResult.isCheckReuslt()) {
			return fileCheckResult;
		}

		// String.split drops trailing empty parts, so 'report.' also counts as having no dot.
		String[] splits = fileName.trim().split("\\.");
		// 不包含“.”的文件名称直接通过
		if (splits.length < 2) {
			return FileCheckResult.pass();
		}
		try {
			fileName = FileTypeUtil.getFileRealName(fileName, buffInputStream);
		} catch (IOException e) {
			// Detection errors do not block the upload; the declared-name result stands.
			log.error("FileTypeUtil.getFileRealName error : " + e);
			return FileCheckResult.pass();
		}

		// This fixed name from getFileRealName is refused outright without consulting either list.
		if ("errorfile.errorfile".equals(fileName)) {
			return FileCheckResult.refuse(ResManager.loadKDString("禁止上传非法文件。", "AttachmentAction_18", "bos-webactions"));
		}
		// The detected name's extension now faces the same blacklist and whitelist.
		return isForbidUpload(controlWhiteTypeList, fileName, zipSubFile);
	}

    /**
     * @param controlWhiteTypeList    自定义白名单
     * @param fileName
     * @param zipSubFile
     * @return
     */
    private static FileCheckResult isForbidUpload(List<String> controlWhiteTypeList, String fileName,
            boolean zipSubFile) {
        // Both lists stay empty when the attachment service returns no map, which allows every
        // extension unless a form whitelist is given.
        List<String> forbiddenFileTpyeList = new ArrayList<>();
        List<String> whiteTypeList = new ArrayList<>();

        // 根据文件名称后缀名称进行对比，如果是黑名单中的文件则，不能上传或者下载
        Object setting = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttSetting", new Object[0]);
        if (setting instanceof Map) {
            forbiddenFileTpyeList = (List<String>) ((Map) setting).get("forbidfiletype");
            whiteTypeList = ((Map) setting).get("whitelist") != null ? (List<String>) ((Map) setting).get("whitelist")
                    : new ArrayList();
        }

        // E.g. server [pdf, docx] with form [docx, xlsx] leaves [docx]; with form [png] the
        // intersection is empty and the server list stays in force; an empty server list defers to
        // the form list, which may be null.
        if (CollectionUtils.isNotEmpty(controlWhiteTypeList) && CollectionUtils.isNotEmpty(whiteTypeList)) {
            // 添加单据上的白名单控制，以单据控制为基准
            List<String> fileServerWhiteTypeList = new ArrayList<>(whiteTypeList);
            // 取两者交集
            whiteTypeList.retainAll(controlWhiteTypeList);
            // 如果交集为空，则单据白名单无效
            if (whiteTypeList.isEmpty()) {
                whiteTypeList = fileServerWhiteTypeList;
            }

        } else if (CollectionUtils.isEmpty(whiteTypeList)) {
            // 如果fs设置为空，则直接沿用单据配置
            whiteTypeList = controlWhiteTypeList;
        }

        // 压缩包内的文件只校验黑名单，白名单不生效
        if (zipSubFile) {
            whiteTypeList = new ArrayList<>();
        }

        String[] splits = fileName.trim().split("\\.");
        // 不包含“.”的文件名称直接通过
        if (splits.length < 2) {
            return FileCheckResult.pass();
        }

        // Only the last dotted part counts, e.g. 'data.tar.gz' is judged as 'gz'; both list
        // comparisons ignore case.
        String fileType = splits[splits.length - 1];
        // 禁止上传的文件类型
        long occurCounts = forbiddenFileTpyeList.stream().filter((s) -> s.equalsIgnoreCase(fileType)).count();
        boolean enableUplod = false;
        // 不是禁止上传的文件类型，只能上传白名单中的文件类型
        if (occurCounts == 0L) {
            // 白名单为空，说明是全部放开
            if (whiteTypeList == null || whiteTypeList.isEmpty()) {
                enableUplod = true;
            } else {
                enableUplod = whiteTypeList.stream().filter((s) -> s.equalsIgnoreCase(fileType)).count() > 0L;
            }
        }

        if (!enableUplod) {
            return FileCheckResult.forbidTypeRefuse(fileName);
        }

        return FileCheckResult.pass();
    }

	/**
	 * 给图片附件加入暗水印
	 ****/
    public static InputStream addSecurityWaterMark(String fileName, InputStream inputStream) throws IOException {
        // available() runs for this message even when debug logging is off, because the string is
        // built before the call.
        log.debug("before cache.saveAsUrl InputStream.available() " + inputStream.available());

        // Watermarking is off by default and, unlike the other checks, is controlled only by the
        // tenant property, with no public parameter.
        Boolean checkPic = SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "check.file.picture",
                Boolean.FALSE);

        if (!checkPic) {
            return inputStream;
        }

        // 本方法只对图片文件添加暗水印
        if (!fileName.contains(".")) {
            return inputStream;
        }

        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);
        // Every other type, including other image formats, is returned unchanged.
        if (!supportPicTypeList.contains(fileExt)) {
            return inputStream;
        }

        WatermarkService watermarkService = new WatermarkService();

        // Alpha is set to 0, the transparency used for this hidden mark.
        WatermarkParameter.Builder builder = new WatermarkParameter.Builder(1,
                ResManager.loadKDString("安全水印", "WaterMarker_1", "bos-attachment"));
        WatermarkParameter watermarkParameter = builder.setColor(Color.BLACK).setAlpha(0.0F).setSize(12).setRotation(0)
                .setPosition("").build();

        Map<String, Object> result = new HashMap<>(16);

        // The stream reaches addWatermark through this map under RESULT, and the output is read
        // back from the same key below.
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), inputStream);
        try {
            watermarkService.addWatermark(result, fileName, watermarkParameter);
        } catch (Exception e) {
            // A watermarking failure is only logged; the upload continues with whatever stream is
            // left under RESULT.
            log.error(e);
        }

        inputStream = (InputStream) result.get(PreviewParams.RESULT.getEnumName());

        return inputStream;
    }
}
