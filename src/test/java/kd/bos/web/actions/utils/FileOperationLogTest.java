/*
 * Checks how file operations are logged. App logs go to the log service with the form's app, taken
 * here from the `app.<form>` system property. Attachment logs are handed to the attachment manager
 * service as a single `DownloadFromUrl` AttachmentInfo. The `ops` and `logs` lists record those
 * calls, and `ops` is cleared before each check. The request's agent, Referer and parameters
 * decide whether an entry is written and how its URLs, app and entity are filled.
 */
package kd.bos.web.actions.utils;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.*;

import kd.bos.cache.*;
import kd.bos.context.RequestContext;
import kd.bos.log.api.ILogService;
import kd.bos.mservice.attachment.*;
import kd.bos.service.ServiceFactory;
import kd.bos.web.actions.FakeHttp;
import kd.bos.web.actions.utils.FileOperationLog.FileOperationEnum;

public class FileOperationLogTest {
	private static final String IPHONE = "(iPhone; CPU iPhone OS 16_0)";
	/**
	 * Each recorded operation is an array of the op type followed by the list of infos passed.
	 */
	private final List<Object[]> ops = ((ServiceFactory.AttachmentManagerService) ServiceFactory
			.getService(IAttachmentManagerService.class)).operations;

	@Before
	public void setUp() {
		RequestContext.set(null);
		// Maps bos_exportlog to app "app1", which the expected log lines show.
		System.setProperty("app.bos_exportlog", "app1");
		ops.clear();
	}

	@After
	public void tearDown() {
		System.clearProperty("app.bos_exportlog");
		RequestContext.set(null);
	}

	@Test
	public void appLogsReachLogServiceWithAppOfForm() {
		List<Object> logs = ((ServiceFactory.LogService) ServiceFactory.getService(ILogService.class)).logs;
		FileOperationLog.getInstance().createAppLog("bos_exportlog", "下载", "下载文件a.txt");
		FileOperationEnum op = FileOperationEnum.DOWNLOAD_FAIL;
		// The enum's description format takes the file name, giving "下载文件b.txt失败".
		FileOperationLog.getInstance().createAppLog("bos_exportlog", op.getOpNameBridge(), op.getOpDescFormatBridge(), "b.txt");
		assertEquals("app1/bos_exportlog: 下载 - 下载文件a.txt", logs.get(logs.size() - 2).toString());
		assertEquals("app1/bos_exportlog: attachOp 文件下载 - 下载文件b.txt失败", logs.get(logs.size() - 1).toString());
	}

	/** The one AttachmentInfo handed on as DownloadFromUrl, or null. */
	private String log(FakeHttp http, String fileName) {
		// Clearing first means only the entry from this call is examined.
		ops.clear();
		FileOperationLog.getInstance().createAttachLog(http.request(), fileName);
		if (ops.isEmpty()) {
			return null;
		}
		assertEquals(AttachmentOpType.DownloadFromUrl, ops.get(0)[0]);
		List<?> infos = (List<?>) ops.get(0)[1];
		assertEquals(1, infos.size());
		return infos.get(0).toString();
	}

	@Test
	public void attachLogRules() {
		// A desktop request is not logged, and neither is a mobile one that carries a Referer.
		assertNull(log(new FakeHttp().param("pageId", "p1").param("path", "/a.pdf"), "a.pdf"));
		assertNull(log(new FakeHttp().param("pageId", "p1").param("path", "/a.pdf").header("User-Agent", IPHONE)
				.header("Referer", "http://x"), "a.pdf"));
		String mobile = log(new FakeHttp().param("pageId", "p1").header("User-Agent", IPHONE).param("formid", "bos_x")
				.param("path", "///download.do?path=a.PDF").param("routeappid", "app7").param("billNo", "B-1"), "a.PDF");
		assertTrue(mobile, mobile.startsWith("attachmenturl mobile app7/bos_x/B-1/ a.PDF (pdf, 0, Single) "
				+ "/download.do?path=a.PDF /preview.do?path=a.PDF by 1001"));

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("");
		// For the tempfile config key, the entity and app come from the cache entry
		// "TempFileCheckId:" plus the id.
		cache.put("TempFileCheckId:t7", "{\"entityNum\":\"bos_t\",\"appId\":\"appT\"}");
		FakeHttp temp = new FakeHttp().param("configKey", "tempfile").param("id", "t7").param("fId", "bos_f");
		temp.url = "http://h/tempfile/download.do";
		// The logged URL keeps only configKey and id; fId is left out.
		assertTrue(log(temp, "t.txt").startsWith("attachmenturl web appT/bos_t/null/ t.txt (txt, 1, Single) "
				+ "http://h/tempfile/download.do?configKey=tempfile&id=t7 "));
		// A report entry with no appId falls back to "空应用", and its URL keeps the whole query in
		// order.
		cache.put("ReportTempFileCheckId:r7", "{\"entityNum\":\"bos_r\"}");
		FakeHttp report = new FakeHttp().param("id", "r7").param("fId", "bos_f").param("k", "v");
		assertTrue(log(report, "r.xlsx").startsWith("attachmenturl web 空应用/bos_r/null/ r.xlsx (xlsx, 0, Single) "
				+ "http://h/download.do?id=r7&fId=bos_f&k=v "));
	}
}
