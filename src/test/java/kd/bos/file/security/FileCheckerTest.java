package kd.bos.file.security;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FileCheckerTest {

	static final String M0 = "上传失败，文件中存在恶意信息，安全校验不通过。";
	static final String M1 = "上传失败，压缩包的压缩比例不能超过100。";
	static final String[] PROPS = { "check.file.security", "check.file.zip", "check.file.pdf", "check.file.picture" };
	static final String BAD_CSV = "name,cmdline\r\nA, =1+cmd|' /C calc'!A0\r\n";
	static final String BOMB = new String(new char[1 << 20]).replace('\0', 'a');

	@Before
	public void setUp() {
		RequestContext.getOrCreate();
		security(true, true, true);
		Map<String, Object> att = new HashMap<>();
		att.put("forbidfiletype", "exe,bat");
		att.put("whitelist", "");
		SystemParamServiceHelper.savePublicParameter("bos_attachmentserverparam", att);
		SystemParamServiceHelper.setCustomParameter("SVC_FILE_PASSWITHERROR", null);
		SystemParamServiceHelper.setCustomParameter("CLOSE_BOOM_ZIP_CHECK", null);
	}

	@After
	public void tearDown() {
		for (String p : PROPS) {
			System.clearProperty(p);
		}
	}

	static void security(Boolean excel, Boolean zip, Boolean pdf) {
		Map<String, Object> m = new HashMap<>();
		if (excel != null) {
			m.put("excelsecurity", excel);
			m.put("compresssecurity", zip);
			m.put("pdfsecurity", pdf);
		}
		SystemParamServiceHelper.savePublicParameter("bos_filesecurityparam", m);
	}

	static void whiteList(String list) {
		Map<String, Object> att = new HashMap<>();
		att.put("forbidfiletype", "exe,bat");
		att.put("whitelist", list);
		SystemParamServiceHelper.savePublicParameter("bos_attachmentserverparam", att);
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] zip(Object... kv) throws IOException {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, Object> e : m.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				Object v = e.getValue();
				z.write(v instanceof byte[] ? (byte[]) v : bytes((String) v));
			}
		}
		return out.toByteArray();
	}

	static byte[] xlsx(String path, String xml) throws IOException {
		return zip("[Content_Types].xml", "<Types/>", "xl/workbook.xml", "<workbook/>", "xl/worksheets/sheet1.xml",
				"<worksheet><sheetData/></worksheet>", path, xml);
	}

	static byte[] xls(String cell) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			wb.createSheet().createRow(0).createCell(0).setCellValue(cell);
			wb.write(out);
		}
		return out.toByteArray();
	}

	static byte[] pdf(String outer, String inner) throws IOException {
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			if (outer != null) {
				COSDictionary dict = new COSDictionary();
				dict.setString(COSName.getPDFName(inner), "app.alert(1)");
				d.getDocumentCatalog().getCOSObject().setItem(COSName.getPDFName(outer), dict);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			d.save(out);
			return out.toByteArray();
		}
	}

	static byte[] image(String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	static void passes(byte[] data, String name) throws IOException {
		InputStream in = FileChecker.fileSecurityVerification(new ByteArrayInputStream(data), name);
		assertArrayEquals(name, data, IOUtils.toByteArray(in));
	}

	static String refused(byte[] data, String name) {
		try {
			FileChecker.fileSecurityVerification(new ByteArrayInputStream(data), name);
		} catch (KDBizException e) {
			assertEquals("CHECK_FILE_ERROR", e.getErrorCode().getCode());
			return e.getMessage();
		}
		fail(name + " passed");
		return null;
	}

	static FileCheckResult forbid(byte[] data, List<String> control, String name, boolean zipSub) {
		return FileChecker.isForbidUpload(new BufferedInputStream(new ByteArrayInputStream(data)), control, name, zipSub);
	}

	@Test
	public void j1CleanFilesPassAndBadCsvIsRefused() throws IOException {
		passes(bytes("name,amount\r\nA,1\r\n"), "a.csv");
		passes(xlsx("xl/sharedStrings.xml", "<sst/>"), "a.xlsx");
		passes(zip("a.txt", "hello", "b.csv", "x,y"), "a.zip");
		passes(pdf(null, null), "a.pdf");
		assertEquals(M0, refused(bytes(BAD_CSV), "a.csv"));
	}

	@Test
	public void j2ForbiddenTypeIsRefused() {
		FileCheckResult r = forbid(bytes("x"), null, "a.exe", false);
		assertFalse(r.isCheckReuslt());
		assertEquals("a.exe", r.getRealFileName());
		assertTrue(forbid(bytes("x"), null, "a.txt", false).isCheckReuslt());
	}

	@Test
	public void j3PictureGoesThroughWatermarkService() throws IOException {
		System.setProperty("check.file.picture", "true");
		InputStream in = new ByteArrayInputStream(image("png"));
		InputStream out = FileChecker.addSecurityWaterMark("a.png", in);
		assertNotSame(in, out);
		assertEquals(8, ImageIO.read(out).getWidth());
	}

	@Test
	public void excelRulesFollowTheSettings() throws IOException {
		assertEquals(M0, refused(xls("cmd /c calc"), "a.xls"));
		assertEquals(M0, refused(xlsx("xl/worksheets/sheet2.xml", "<c><f>HYPERLINK(\"http://x\")</f></c>"), "a.xlsx"));
		assertEquals(M0, refused(xlsx("xl/externalLinks/externalLink1.xml", "<ddeLink ddeService=\"cmd\"/>"), "a.xlsx"));
		assertEquals(M0, refused(xlsx("xl/workbook.xml", "<workbook><x onerror=alert(1)/></workbook>"), "a.xlsx"));
		// the saved form decides over the tenant property
		System.setProperty("check.file.security", "true");
		security(false, true, true);
		passes(bytes(BAD_CSV), "a.csv");
		// no saved form: the tenant property decides, off by default
		security(null, null, null);
		assertEquals(M0, refused(bytes(BAD_CSV), "a.csv"));
		System.clearProperty("check.file.security");
		passes(bytes(BAD_CSV), "a.csv");
	}

	@Test
	public void zipRulesFollowTheSettings() throws IOException {
		byte[] bomb = zip("big.txt", BOMB);
		assertEquals(M1, refused(bomb, "a.zip"));
		assertEquals("“empty.txt”文件内容为空，不允许上传。", refused(zip("ok.txt", "x", "empty.txt", ""), "a.zip"));
		String m3 = "“a.zip”压缩包内的“bad.exe”文件在系统配置的黑名单范围内，不支持上传。";
		assertEquals(m3, refused(zip("ok.txt", "x", "bad.exe", "x"), "a.zip"));
		assertEquals(m3, refused(zip("inner.zip", zip("bad.exe", "x")), "a.zip"));
		assertEquals(m3, refused(zip("INNER.ZIP", zip("bad.exe", "x")), "a.zip"));
		// the bomb check stays while only the entry check is off
		security(true, false, true);
		passes(zip("empty.txt", "", "bad.exe", "x"), "a.zip");
		assertEquals(M1, refused(bomb, "a.zip"));
		SystemParamServiceHelper.setCustomParameter("CLOSE_BOOM_ZIP_CHECK", "true");
		SystemParamServiceHelper.setCustomParameter("SVC_FILE_PASSWITHERROR", "false");
		passes(bomb, "a.zip");
		passes(bytes("not a zip at all"), "b.zip");
		// no saved form: check.file.zip, on by default
		security(null, null, null);
		assertTrue(refused(zip("empty.txt", ""), "a.zip").contains("empty.txt"));
		System.setProperty("check.file.zip", "false");
		passes(zip("empty.txt", ""), "a.zip");
	}

	@Test
	public void pdfScriptIsRefusedOnlyWhilePdfCheckIsOn() throws IOException {
		assertEquals(M0, refused(pdf("OpenAction", "JS"), "a.pdf"));
		assertEquals(M0, refused(pdf("Names", "JavaScript"), "a.pdf"));
		security(true, true, false);
		passes(pdf("OpenAction", "JS"), "a.pdf");
		security(null, null, null);
		passes(pdf("OpenAction", "JS"), "a.pdf");
		System.setProperty("check.file.pdf", "true");
		assertEquals(M0, refused(pdf("OpenAction", "JS"), "a.pdf"));
	}

	@Test
	public void renamedFilesAreCheckedByContent() throws IOException {
		assertEquals(M1, refused(zip("big.txt", BOMB), "a.txt"));
		assertEquals(M0, refused(xlsx("xl/worksheets/sheet2.xml", "<f>HYPERLINK(1)</f>"), "a.txt"));
		assertEquals(M0, refused(xls("cmd /c calc"), "a.txt"));
		passes(xls("total"), "a.txt");
		passes(bytes("=1+cmd|' /C calc'!A0"), "a.txt");
	}

	@Test
	public void entriesAfterAHugeOneAreStillChecked() throws IOException {
		SystemParamServiceHelper.setCustomParameter("CLOSE_BOOM_ZIP_CHECK", "true");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.setLevel(Deflater.BEST_SPEED);
			z.putNextEntry(new ZipEntry("big.bin"));
			byte[] mb = new byte[1 << 20];
			for (int i = 0; i < 2048; i++) {
				z.write(mb);
			}
			z.putNextEntry(new ZipEntry("empty.txt"));
		}
		assertTrue(refused(out.toByteArray(), "a.zip").contains("empty.txt"));
	}

	@Test
	public void brokenZipFollowsPassWithError() throws IOException {
		byte[] broken = bytes("PK\u0003\u0004 broken");
		passes(broken, "a.zip");
		SystemParamServiceHelper.setCustomParameter("SVC_FILE_PASSWITHERROR", "true");
		passes(broken, "a.zip");
		SystemParamServiceHelper.setCustomParameter("SVC_FILE_PASSWITHERROR", "false");
		assertTrue(refused(broken, "a.zip").startsWith("上传失败，当前文件已损坏"));
	}

	@Test
	public void whiteListsAndRealTypes() throws IOException {
		byte[] x = bytes("x");
		whiteList("jpg,png,txt");
		assertEquals("a.doc", forbid(x, null, "a.doc", false).getRealFileName());
		assertTrue(forbid(x, null, "a.JPG", false).isCheckReuslt());
		// control list narrows the server list where they overlap, else the server list holds
		assertFalse(forbid(x, Arrays.asList("png"), "a.jpg", false).isCheckReuslt());
		assertTrue(forbid(x, Arrays.asList("png"), "a.png", false).isCheckReuslt());
		assertFalse(forbid(x, Arrays.asList("doc"), "a.doc", false).isCheckReuslt());
		assertTrue(forbid(x, Arrays.asList("doc"), "a.jpg", false).isCheckReuslt());
		// zip entries: black list only
		assertTrue(forbid(x, null, "a.doc", true).isCheckReuslt());
		assertFalse(forbid(x, null, "a.bat", true).isCheckReuslt());
		assertTrue(forbid(x, null, "README", false).isCheckReuslt());
		whiteList("");
		assertFalse(forbid(x, Arrays.asList("png"), "a.jpg", false).isCheckReuslt());
		// judged by the real type
		whiteList("txt");
		FileCheckResult r = forbid(zip("a.txt", "x"), null, "a.txt", false);
		assertEquals("a.zip", r.getRealFileName());
		r = forbid(bytes("MZ\u0090\u0000 program"), null, "a.txt", false);
		assertEquals("禁止上传非法文件。", r.getErrorMsg());
	}

	@Test
	public void onlyPicturesGetTheWatermarkAndOnlyWhenOn() throws IOException {
		InputStream png = new ByteArrayInputStream(image("png"));
		assertSame(png, FileChecker.addSecurityWaterMark("a.png", png));
		System.setProperty("check.file.picture", "true");
		InputStream gif = new ByteArrayInputStream(image("gif"));
		assertSame(gif, FileChecker.addSecurityWaterMark("a.gif", gif));
	}
}
