/*
 * Tests the kkFileView preview link builder directly, without HTTP. setUp saves the server address
 * under bos_fileserverconfig and clears the file-type setting. split checks the shape of the
 * result, Base64-decodes the url parameter back into the file URL, and returns that URL together
 * with whatever watermark parameters follow it. The tests cover the guest download link, watermark
 * options, error entries and the list of supported types.
 */
package kd.bos.svc.attachment.service.impl;

import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.AuthMethodEnum;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;

/** J27: kkFileView preview links. */
public class KKFileViewPreviewServiceImplTest {

    /**
     * JUnit makes a new test object for each test, so every test gets its own service.
     */
    private final KKFileViewPreviewServiceImpl service = new KKFileViewPreviewServiceImpl();

    @Before
    public void setUp() {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("kkfileviewurl", "http://kk.test:8012/");
        SystemParamServiceHelper.savePublicParameter("bos_fileserverconfig", cfg);
        // null brings back the default type list, which includes pdf.
        SystemParamServiceHelper.setCustomParameter("KKFILEVIEW_FILE_TYPES", null);
    }

    private static Map<String, Object> wm(Object flag, Object text) {
        Map<String, Object> m = new HashMap<>();
        // The watermark map: its flag and its text must both be present for watermark parameters
        // to appear.
        m.put("isAddWaterMark", flag);
        m.put("text", text);
        return m;
    }

    /** The file URL carried Base64 in the url parameter, and what follows it. */
    private static String[] split(Map<String, Object> result) throws Exception {
        assertEquals("url", result.get("status"));
        String url = (String) result.get("result");
        String prefix = "http://kk.test:8012/onlinePreview?url=";
        assertTrue(url, url.startsWith(prefix));
        String rest = url.substring(prefix.length());
        // Base64 and URL encoding produce no &, so the first & ends the url value and starts the
        // watermark part.
        int amp = rest.indexOf('&');
        String enc = amp < 0 ? rest : rest.substring(0, amp);
        // Undoes the link building: URL-decode, then Base64-decode the result as UTF-8 text.
        String file = new String(Base64.getDecoder().decode(URLDecoder.decode(enc, "UTF-8")), StandardCharsets.UTF_8);
        return new String[] { file, amp < 0 ? "" : rest.substring(amp) };
    }

    @Test
    public void previewLinkCarriesGuestFileUrlAndWatermark() throws Exception {
        Map<String, Object> w = wm(true, "line1\nline 2");
        w.put("fontSize", 18);
        w.put("color", "#ff0000");
        w.put("globalAlpha", "30");
        // The path has a doubled slash, and the name holds a space, &, #, + and %; the checks
        // below show the slash collapsed and the name form-encoded.
        String[] parts = split(service.getPreviewResult(new KKFileViewPreviewArgs("/t1//a1/a b.docx", "a b&#1+%.docx", w)));
        String download = "http://127.0.0.1:8080/ierp/attachment/download.do?path=" + URLEncoder.encode("/t1/a1/a b.docx", "UTF-8");
        assertTrue(parts[0], parts[0].startsWith(download + "&kdtoken="));
        // Form encoding: a space becomes +, & becomes %26, # becomes %23, + becomes %2B and %
        // becomes %25.
        assertTrue(parts[0], parts[0].endsWith("&source=preview&fullfilename=a+b%26%231%2B%25.docx"));
        String token = parts[0].substring((download + "&kdtoken=").length(), parts[0].indexOf("&source="));
        // The kdtoken resolves to a session made by guest authentication.
        assertEquals(AuthMethodEnum.GUEST_AUTH_CODE, EncreptSessionUtils.resolveToken(token).getAuthMethod());
        // The newline is dropped and the space becomes +, # is encoded as %23, and alpha "30"
        // becomes 0.3, that is 30 divided by 100.
        assertEquals("&watermarkTxt=line1line+2&watermarkFontsize=18&watermarkColor=%23ff0000&watermarkAlpha=0.3", parts[1]);
    }

    @Test
    public void tempFileKeptAndWatermarkOnlyWithFlagAndText() throws Exception {
        String temp = "http://127.0.0.1:8080/ierp/tempfile/download.do?configKey=tempfile&id=x//1";
        // A temp-file URL is kept exactly, doubled slash included, and the flag may be the string
        // "true".
        String[] parts = split(service.getPreviewResult(new KKFileViewPreviewArgs(temp, "b.pdf", wm("true", "only"))));
        assertTrue(parts[0], parts[0].startsWith(temp + "&kdtoken="));
        assertEquals("&watermarkTxt=only", parts[1]);
        // No watermark parameters when the flag is false or the text is blank.
        assertEquals("", split(service.getPreviewResult(new KKFileViewPreviewArgs("/a.pdf", "a.pdf", wm(false, "t"))))[1]);
        assertEquals("", split(service.getPreviewResult(new KKFileViewPreviewArgs("/a.pdf", "a.pdf", wm(true, " "))))[1]);
    }

    @Test
    public void errorsComeBackAsErrorEntry() {
        // A null watermark map gives an error entry with a general message instead of an
        // exception.
        Map<String, Object> r = service.getPreviewResult(new KKFileViewPreviewArgs("/a.pdf", "a.pdf", null));
        assertEquals("error", r.get("status"));
        assertEquals("预览失败。", ((Map<?, ?>) r.get("result")).get("errorInfo"));
        // An empty configuration gives an error entry saying that no server address is set.
        SystemParamServiceHelper.savePublicParameter("bos_fileserverconfig", new HashMap<>());
        r = service.getPreviewResult(new KKFileViewPreviewArgs("/a.pdf", "a.pdf", wm(true, "t")));
        assertEquals("error", r.get("status"));
        assertEquals("未配置kkFileView服务访问地址。", ((Map<?, ?>) r.get("result")).get("errorInfo"));
    }

    @Test
    public void supportedTypesFollowSettingIgnoringCase() {
        assertTrue(service.isSupportFileType("PDF"));
        // The setting replaces the default list; items are split on commas, trimmed and compared
        // ignoring case, so pdf is no longer supported.
        SystemParamServiceHelper.setCustomParameter("KKFILEVIEW_FILE_TYPES", "Ofd, txt");
        assertTrue(service.isSupportFileType("ofd"));
        assertTrue(service.isSupportFileType("TXT"));
        assertFalse(service.isSupportFileType("pdf"));
    }
}
