/*
 * Tests FileReqLimitUtil's request counting and file-size checks, with limits set through the
 * public parameter bos_attachmentserverparam and through system properties. limited() saves one
 * setting, calls checkLimitReq the given number of times and writes each answer as one character,
 * so a single string shows where refusals begin. setUp waits out the end of a minute so that a
 * test's calls all fall in the same minute. tearDown clears the parameter, both properties and the
 * request context, so no setting carries into the next test. sizeRules also reads the JSON that
 * each refused check writes to its response.
 */
package kd.bos.web.actions.utils;

import static org.junit.Assert.*;

import java.time.LocalTime;
import java.util.Collections;

import org.junit.*;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.web.actions.FakeHttp;

public class FileReqLimitUtilTest {
	/**
	 * Bytes in a mebibyte (1024 × 1024); every size below is a multiple of it.
	 */
	private static final long MB = 1048576L;

	@Before
	public void setUp() throws InterruptedException {
		// counts and totals are kept per minute: keep each test inside one minute
		if (LocalTime.now().getSecond() >= 55) {
			// The second is read again here, so at second 57 this sleeps (61 - 57) × 1000 = 4000
			// ms and wakes at about second 1 of the next minute.
			Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
		}
	}

	@After
	public void tearDown() {
		SystemParamServiceHelper.savePublicParameter("bos_attachmentserverparam", Collections.emptyMap());
		// Cleared here as well because a failed assertion in sizeRules would skip the clear that
		// sizeRules does itself.
		System.clearProperty("filesize.minute.limit");
		System.clearProperty("capacity.limitSize_upload.maxLimit");
		RequestContext.set(null);
	}

	private static String limited(String checkKey, String key, String setting, int times) {
		SystemParamServiceHelper.savePublicParameter("bos_attachmentserverparam", Collections.singletonMap(key, setting));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			// 'L' marks a call answered true (limited) and '.' a call let through.
			sb.append(FileReqLimitUtil.checkLimitReq(checkKey, 0) ? 'L' : '.');
		}
		return sb.toString();
	}

	@Test
	public void fourthDownloadInAMinuteIsLimited() {
		assertEquals("...L", limited("download", "downloadlimitcontent", "{\"minutelimit\":\"3\"}", 4));
	}

	@Test
	public void countRules() {
		String dl = "downloadlimitcontent";
		// These run in order within one minute, and each expected string starts with passes. So
		// calls made under an earlier setting are not expected to count against the one saved
		// next.
		assertEquals("..", limited("download", dl, "{\"minutelimit\":\"3\"}", 2));
		assertEquals("..L", limited("download", dl, "{\"minutelimit\":\"2\"}", 3));
		// The first upload passes despite daylimit 0, and hourlimit 1 refuses the second.
		assertEquals(".L", limited("uploadFile", "uploadlimitcontent", "{\"hourlimit\":\"1\",\"daylimit\":\"0\"}", 2));
		// An empty setting refuses nothing, and neither does weeklimit alone on the next line.
		assertEquals("....", limited("download", dl, "", 4));
		assertEquals("...", limited("download", dl, "{\"weeklimit\":\"1\"}", 3));
	}

	private static String answer(FakeHttp http) {
		String text = http.text();
		return JSON.parseObject(text).getString("status") + " " + JSON.parseObject(text).getString("description");
	}

	@Test
	public void sizeRules() throws Exception {
		System.setProperty("filesize.minute.limit", String.valueOf(5 * MB));
		// 5 MB is 5242880 bytes. The first 3 MB upload fits, and the second brings the minute's
		// total to 6 MB, so it is refused. Its message still quotes the single file's 3.00MB.
		assertTrue(FileReqLimitUtil.checkTotalFileSize(new FakeHttp().response(), "upload", 3 * MB, 100 * MB, "a.png", true));
		FakeHttp over = new FakeHttp();
		assertFalse(FileReqLimitUtil.checkTotalFileSize(over.response(), "upload", 3 * MB, 100 * MB, "a.png", true));
		assertTrue(answer(over).startsWith("error 附件大小（3.00MB）超过最大值（5MB）限制"));
		System.clearProperty("filesize.minute.limit");
		// the default applies without the property; the scene's own maximum replaces it when positive
		assertFalse(FileReqLimitUtil.checkTotalFileSize("download", 11 * MB, 10 * MB));
		System.setProperty("capacity.limitSize_upload.maxLimit", String.valueOf(20 * MB));
		FakeHttp scene = new FakeHttp();
		assertFalse(FileReqLimitUtil.checkTotalFileSize(scene.response(), "upload", 15 * MB, 100 * MB, "a.png", false));
		assertTrue(answer(scene).startsWith("error a.png大小(15.00M)超过最大值(100M)限制"));

		FakeHttp single = new FakeHttp();
		// At the boundary, a size equal to the 2 MB maximum passes and one byte more (2097153) is
		// refused. The message still rounds that size to 2.00M.
		assertTrue(FileReqLimitUtil.checkMaxSize(single.response(), "b.jpg", 2 * MB, 2 * MB, false));
		assertFalse(FileReqLimitUtil.checkMaxSize(single.response(), "b.jpg", 2 * MB + 1, 2 * MB, false));
		assertTrue(answer(single).startsWith("error b.jpg大小(2.00M)超过最大值(2M)"));
	}
}
