/*
 * Tests the attachment helper functions, most of which read the request or two public system
 * parameters. These cover content types by file extension, download and upload limit messages
 * built from `bos_attachmentserverparam`, and path and URL encoding. They also cover detecting a
 * third-party preview from request flags and detecting a mobile user agent. The watermark checks
 * store per-form settings in `bos_attachment_watermark` and compare the WPS and Yozo watermark
 * forms the helper derives. Tear-down empties both parameters and the request context.
 */
package kd.bos.web.actions.utils;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.web.actions.FakeHttp;

public class AttachmentUtilTest {

	@After
	public void tearDown() {
		SystemParamServiceHelper.savePublicParameter("bos_attachment_watermark", Collections.emptyMap());
		SystemParamServiceHelper.savePublicParameter("bos_attachmentserverparam", Collections.emptyMap());
		RequestContext.set(null);
	}

	@Test
	public void contentTypeOfFileName() {
		// Matching ignores case and uses the last extension: "a.b.pdf" is a pdf, and a name with
		// no extension falls back to octet-stream.
		assertEquals("image/jpeg", AttachmentUtil.getFileContentType("Photo.JPG"));
		assertEquals("application/pdf", AttachmentUtil.getFileContentType("a.b.pdf"));
		assertEquals("application/octet-stream", AttachmentUtil.getFileContentType("README"));
	}

	@Test
	public void smallHelpers() {
		SystemParamServiceHelper.savePublicParameter("bos_attachmentserverparam", JSON.parseObject("{downloadlimit:100,uploadlimit:5}"));
		assertTrue(AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit")
				.startsWith("下载次数超过限制100，请稍后再试或修改公共设置-系统参数-附件图片参数-附件下载限制"));
		assertTrue(AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit").startsWith("上传次数超过限制5，"));
		// Both sides are parsed back to JSON so that key order in the assembled object does not
		// matter.
		assertEquals(JSON.parse("[{a:'saveOfficeDocument',p:[{url:'http://u',fileKey:'k1'}]}]"),
				JSON.parse(JSON.toJSONString(AttachmentUtil.assembleParam("http://u", "k1"))));
		// The leading slash is dropped, the space becomes '+', and "附件" becomes its UTF-8 percent
		// escapes.
		assertEquals("t1%2F%E9%99%84+%E4%BB%B6.pdf", AttachmentUtil.encodePath("/t1/附 件.pdf"));
		assertEquals("http://x?a=1&sourceUID=1001", AttachmentUtil.appendUid("http://x?a=1"));
		// A flag counts when present with any non-empty value, even "false"; an empty value does
		// not count.
		assertTrue(AttachmentUtil.isFrom3rdPreviewOrEdit(new FakeHttp().param("isFromYozo", "false").request()));
		assertTrue(AttachmentUtil.isFrom3rdPreviewOrEdit(new FakeHttp().param("fromOnlyOffice", "1").request()));
		assertFalse(AttachmentUtil.isFrom3rdPreviewOrEdit(new FakeHttp().param("isFromWps", "").request()));

		// A null request and a request without User-Agent both count as not mobile.
		assertFalse(FileClientUtil.checkAgentIsMobile(null));
		assertFalse(FileClientUtil.checkAgentIsMobile(new FakeHttp().request()));
		assertTrue(FileClientUtil.checkAgentIsMobile(new FakeHttp().header("User-Agent", "Linux; Android 12").request()));
		assertFalse(FileClientUtil.checkAgentIsMobile(new FakeHttp().header("User-Agent", "X11; Linux").request()));
	}

	@Test
	public void watermarksFollowTheFormsConfiguration() {
		SystemParamServiceHelper.savePublicParameter("bos_attachment_watermark", JSON.parseObject("{bos_full:{"
				+ "addpreviewwatermark:true,visible:'true',text:'机密',fontSize:'20px',color:'#FF0000',globalAlpha:30,density:'1'},"
				+ "bos_plain:{addpreviewwatermark:'true'},bos_off:{addpreviewwatermark:false,text:'x'}}"));
		Watermark wps = AttachmentUtil.getWatermarkForWpsPreview("bos_full");
		// Traced for bos_full: visible 'true' gives type 1, fontSize 20px gives "bold 20px Serif",
		// and color #FF0000 with globalAlpha 30 gives "rgba(255,0,0,0.3)". The placement comes out
		// as 220 and 60.
		assertEquals("1 机密 bold 20px Serif rgba(255,0,0,0.3) 220 60", wps.getType() + " " + wps.getValue() + " "
				+ wps.getFont() + " " + wps.getFillstyle() + " " + wps.getHorizontal() + " " + wps.getVertical());
		Map<String, Object> yozo = AttachmentUtil.getWatermarkForYozoPreview("bos_full");
		// Yozo takes the same settings as plain values: size 20 without "px", transparency 30/100
		// = 0.3.
		assertEquals("机密 20 #FF0000 0.3 1", yozo.get("wmContent") + " " + yozo.get("wmSize") + " " + yozo.get("wmColor")
				+ " " + yozo.get("wmTransparency") + " " + yozo.get("density"));

		Watermark plain = AttachmentUtil.getWatermarkForWpsPreview("bos_plain");
		// A string 'true' still turns the watermark on; the unset fields fall back to type 0, a
		// 12px font and no fill style.
		assertEquals("0 bold 12px Serif null", plain.getType() + " " + plain.getFont() + " " + plain.getFillstyle());
		assertEquals("{density=null, wmColor=#000000, wmContent=null, wmSize=12, wmTransparency=0.1}",
				new TreeMap<>(AttachmentUtil.getWatermarkForYozoPreview("bos_plain")).toString());
		// A false flag, an unknown form and a blank form id all give a WPS watermark without font
		// and an empty Yozo map.
		for (String form : new String[] { "bos_off", "bos_none", " " }) {
			assertNull(AttachmentUtil.getWatermarkForWpsPreview(form).getFont());
			assertTrue(AttachmentUtil.getWatermarkForYozoPreview(form).isEmpty());
		}
	}
}
