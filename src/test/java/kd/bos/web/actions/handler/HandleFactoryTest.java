/*
 * Drives the host's download action end to end and checks which handle serves a request and when a
 * download is refused. Before the tests, three files are stored under `/t1`, plus one export-log
 * row and one import-log row that share one primary key and are created by user 1001. Requests go
 * through `Callbacks.get`. When a user is given, the URL is first encrypted under that user's id.
 * `permission` and `spend` write cached permission entries keyed by attachment id, which the
 * handles then read. Each test resets the file-permission parameter and the request context
 * afterwards.
 */
package kd.bos.web.actions.handler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;

import org.apache.commons.io.FileUtils;
import org.junit.*;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.LocalFileService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.Callbacks;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.actions.FakeHttp;

/** Downloads through the host's download action, which joins HandleFactory and the handles. */
public class HandleFactoryTest extends Callbacks {
	private static final long PK = 1000000000101L;
	private static final String ANDROID = "Linux; Android 12", DESKTOP = "X11; Linux";
	/**
	 * Encodes "1000000000101@bos_exportlog", the "pk@entity" form in Base64.
	 */
	private static final String EXPORT = "attachId=" + encoded(PK + "@bos_exportlog");

	@BeforeClass
	public static void storeFiles() throws IOException {
		for (String f : new String[] { "export/a", "import/b", "p" }) {
			FileUtils.writeStringToFile(LocalFileService.file("/t1/" + f), f, UTF_8);
		}
		String[][] rows = { { "bos_exportlog", "%2Ft1%2Fexport%2Fa" }, { "bos_importlog", "/t1/import/b" } };
		for (String[] r : rows) {
			DynamicObject creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
			creator.set("id", 1001L);
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(r[0]);
			row.set("id", PK);
			row.set("creator", creator);
			row.set("downloadurl", "http://h/ierp/attachment/download.do?path=" + r[1]);
			BusinessDataServiceHelper.table(r[0]).put(PK, row);
		}
	}

	@After
	public void tearDown() {
		// `CHECK_FILE_PERMISSION` and the request context are global, so both are reset to stop
		// one test's user or setting reaching the next.
		SystemParamServiceHelper.setCustomParameter("CHECK_FILE_PERMISSION", null);
		RequestContext.set(null);
	}

	private static String encoded(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
	}

	/** "status body" of download.do as user 1001, or with a kdtoken of another user. */
	private static String get(String query, String userAgent, String user) throws Exception {
		String url = "/attachment/download.do?" + query;
		if (user != null) {
			// Setting the user before encrypting ties the encrypted URL to that user; without it
			// the request runs as 1001.
			RequestContext.get().setUserId(user);
			url = EncreptSessionUtils.encryptSession(url);
		}
		return Callbacks.get(url, "User-Agent", userAgent);
	}

	private static String get(String query) throws Exception {
		return get(query, DESKTOP, null);
	}

	private static void permission(String attachId, String entity, Integer count) {
		Map<String, Object> p = new HashMap<>();
		p.put("logEntityNum", entity);
		p.put("logPkId", PK);
		p.put("count", count);
		// Count may be null, meaning the entry carries no download limit.
		PermissionParam.updatePermissionParam(attachId, p);
	}

	@Test
	public void creatorDownloadsExportLogAttachment() throws Exception {
		assertEquals("200 export/a", get(EXPORT));
	}

	@Test
	public void handleIsChosenByRequest() throws Exception {
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("").put("c1", "/t1/p");
		// The cached path for c1 wins over the attachId that follows; c2 has no cache entry and is
		// refused.
		assertEquals("200 p", get("customAttachId=c1&" + EXPORT));
		assertEquals("403 无访问权限!", get("customAttachId=c2"));
		assertEquals("200 p", get("wfAttachId=w1&path=%2Ft1%2Fp&" + EXPORT));
		// A trailing third part is accepted, while a four-part id fails as illegal.
		assertEquals("200 import/b", get("attachId=" + encoded(PK + "@bos_importlog@x")));
		assertEquals("403 参数不合法！", get("attachId=" + encoded("1@2@3@4")));
		// PermissionParam writes the entry HandleFactory reads: same region, same key
		permission("imp1", "bos_importlog", null);
		assertEquals("200 import/b", get("attachId=imp1"));
		permission("x1", "bos_other", null);
		assertEquals("403 参数不合法！", get("attachId=x1"));
		// A path parameter alone does not open a file whose attachId has no cached entry.
		assertEquals("403 无访问权限!", get("attachId=nothingCached&path=/t1/p"));
	}

	@Test
	public void otherUserIsRefusedUnlessPermittedFromLogMenu() throws Exception {
		assertEquals("403 无访问权限!", get(EXPORT, DESKTOP, "1002"));
		FakeHttp other = new FakeHttp().param("attachId", encoded(PK + "@bos_exportlog"));
		try {
			// Calling the handle directly shows it resolves and stores the path attribute before
			// refusing the other user.
			HandleFactory.getHandle(other.request()).handler(other.request());
			fail("another user downloaded");
		} catch (KDException e) {
			assertEquals("/t1/export/a", other.attrs.get("path"));
		}
		permission("log1", "bos_exportlog", null);
		assertEquals("403 无访问权限!", get("attachId=log1", DESKTOP, "1002"));
		// Without the grant, the log-menu flag alone does not let user 1002 in.
		assertEquals("403 无访问权限!", get("attachId=log1&isfromlogmenu=true", DESKTOP, "1002"));
		PermissionServiceHelper.grant(1002L, "bos_exportlog", "4715e1f1000000ac");
		assertEquals("200 export/a", get("attachId=log1&isfromlogmenu=true", DESKTOP, "1002"));
	}

	/** Downloads p (count as given) once per agent; answers the statuses and the count left. */
	private static String spend(Integer count, String... agents) throws Exception {
		permission("p", "bos_exportlog", count);
		StringBuilder sb = new StringBuilder();
		for (String agent : agents) {
			// `substring(0, 4)` keeps just "200 " or "403 " of each answer.
			sb.append(get("attachId=p", agent, null).substring(0, 4));
		}
		return sb.append(PermissionParam.getPermissionParam("p").get("count")).toString();
	}

	@Test
	public void filePermissionCheckSpendsDownloadCounts() throws Exception {
		SystemParamServiceHelper.setCustomParameter("CHECK_FILE_PERMISSION", "true");
		// Each `spend` resets count p to the given value. Three calls, two from Android and one
		// from desktop, give two 200s, then a 403, and leave no count. One Android download takes
		// 3 to 2, and a desktop download or the last Android count leaves none.
		assertEquals("200 200 403 null", spend(3, ANDROID, ANDROID, DESKTOP));
		assertEquals("200 2", spend(3, ANDROID));
		assertEquals("200 null", spend(3, DESKTOP));
		assertEquals("200 null", spend(1, ANDROID));
		// an encoded id has no stored count: the creator downloads
		assertEquals("200 export/a", get(EXPORT));
	}
}
