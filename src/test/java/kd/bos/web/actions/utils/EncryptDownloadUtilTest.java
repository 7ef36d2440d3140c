/*
 * Checks password-protected downloads. Text and other files come back as a password zip with a
 * download header. Office files come back encrypted with the password itself. Batch requests are
 * packed into one encrypted zip that keeps the folder layout. Every test gets its own
 * `java.io.tmpdir` and `fileserver.root` under a temporary folder, which lets tests check that no
 * temporary files are left behind. Passwords are passed in their `EncryptUtils` encrypted form,
 * and zips are opened with the plain one.
 */
package kd.bos.web.actions.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.*;
import java.net.URLEncoder;
import java.util.*;

import org.apache.commons.io.*;
import org.apache.poi.poifs.crypt.*;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.BatchDownloadRequest.Dir;
import kd.bos.fileservice.impl.LocalFileService;
import kd.bos.util.EncryptUtils;
import kd.bos.web.actions.FakeHttp;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class EncryptDownloadUtilTest {
	// its encrypted form holds '+' and '/', so URL encoding changes it
	private static final String PASSWORD = "pw8", ENCRYPTED = EncryptUtils.encrypt(null, PASSWORD);
	/**
	 * Kept so tear-down can restore the JVM-wide temp directory.
	 */
	private static final String TMP = System.getProperty("java.io.tmpdir");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File tmp;

	@Before
	public void setUp() throws IOException {
		tmp = folder.newFolder("tmp");
		// Pointing the temp directory at an empty per-test folder lets `tmp.list()` show any
		// leftover temp files.
		System.setProperty("java.io.tmpdir", tmp.getPath());
		System.setProperty("fileserver.root", folder.newFolder("files").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("java.io.tmpdir", TMP);
		System.clearProperty("fileserver.root");
	}

	/**
	 * The zip is opened with the plain password, so this checks that the encrypted form decoded to
	 * the same one.
	 */
	private static String unzip(File zip, String entry) throws IOException {
		ZipFile zf = new ZipFile(zip, PASSWORD.toCharArray());
		try (InputStream in = zf.getInputStream(zf.getFileHeader(entry))) {
			return IOUtils.toString(in, UTF_8);
		}
	}

	@Test
	public void textFileComesBackAsPasswordZip() throws Exception {
		// a name without an extension gets .zip added
		for (String name : new String[] { "r.txt", "readme" }) {
			FakeHttp http = new FakeHttp();
			EncryptDownloadUtil.encryptDownLoad(http.request(), http.response(), "/t1/" + name, name, ENCRYPTED,
					new ByteArrayInputStream("hello".getBytes(UTF_8)));
			// On a desktop agent the name goes into `filename*` as the base name plus ".zip":
			// "r.txt" becomes "r.zip" and "readme" becomes "readme.zip".
			assertEquals("attachment;filename*=UTF-8''" + FilenameUtils.getBaseName(name) + ".zip", http.outHeaders.get("Content-Disposition"));
			File zip = folder.newFile(name + ".zip");
			FileUtils.writeByteArrayToFile(zip, http.body.toByteArray());
			assertTrue(new ZipFile(zip).isEncrypted());
			// Inside the zip, the entry keeps the original name, extension included.
			assertEquals("hello", unzip(zip, name));
			assertEquals(0, tmp.list().length);
		}
	}

	@Test
	public void failedDownloadIsReportedNotSentEmpty() throws Exception {
		FakeHttp http = new FakeHttp();
		try {
			// With no stream and no stored file, the download must throw before writing anything
			// and leave no temp file.
			EncryptDownloadUtil.encryptDownLoad(http.request(), http.response(), "/t1/gone.txt", "gone.txt", ENCRYPTED, null);
			fail("a missing file came back as an empty zip");
		} catch (KDException e) {
			assertEquals(0, http.body.size());
		}
		assertEquals(0, tmp.list().length);
	}

	@Test
	public void officeFileIsEncryptedWithURLEncodedPassword() throws Exception {
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("secret");
			doc.write(docx);
		}
		// The docx is served from the temp file cache, and its full URL is passed as the path.
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("a.docx",
				new ByteArrayInputStream(docx.toByteArray()), 60);
		FakeHttp http = new FakeHttp().header("User-Agent", "Linux; Android 12");
		// The password arrives URL-encoded; the check with `PASSWORD` below proves it is decoded
		// before use.
		EncryptDownloadUtil.encryptDownLoad(http.request(), http.response(), url, "计划 a.docx",
				URLEncoder.encode(ENCRYPTED, "UTF-8"), null);
		// For the Android agent the header uses a quoted `filename` with UTF-8 percent escapes,
		// where the space becomes %20.
		assertEquals("attachment;filename=\"%E8%AE%A1%E5%88%92%20a.docx\"", http.outHeaders.get("Content-Disposition"));
		// The encrypted Office file is an OLE2 container, read with POI's decryptor.
		try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(http.body.toByteArray()))) {
			Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
			assertTrue(decryptor.verifyPassword(PASSWORD));
			try (XWPFDocument doc = new XWPFDocument(decryptor.getDataStream(fs))) {
				assertEquals("secret", doc.getParagraphs().get(0).getText());
			}
		}
		// Temp files with "encrypt" in their name must be gone once the download returns.
		assertFalse(Arrays.toString(tmp.list()).contains("encrypt"));
	}

	private static BatchDownloadRequest.File[] files(String name) throws IOException {
		// Each file holds its name plus "!", so "c" reads back as "c!".
		FileUtils.writeStringToFile(LocalFileService.file("/t1/" + name), name + "!", UTF_8);
		return new BatchDownloadRequest.File[] { new BatchDownloadRequest.File(name, "/t1/" + name) };
	}

	@Test
	public void batchDownloadPacksFilesAndFoldersIntoOnePasswordZip() throws Exception {
		Dir d = new Dir("d", files("b"), new Dir[] { new Dir("e", files("c"), null) });
		File zip = new File(folder.getRoot(), "batch.zip");
		// Traced: file a sits at the root, d holds b, and d/e holds c, giving entries a, d/b and
		// d/e/c.
		EncryptDownloadUtil.batchDownloadEncrypt(new BatchDownloadRequest(files("a"), new Dir[] { d }), zip, ENCRYPTED);
		List<String> names = new ArrayList<>();
		for (FileHeader h : new ZipFile(zip).getFileHeaders()) {
			names.add(h.getFileName() + h.isEncrypted());
		}
		assertEquals("[atrue, d/btrue, d/e/ctrue]", names.toString());
		assertEquals("c!", unzip(zip, "d/e/c"));
		try {
			EncryptDownloadUtil.createZipForEncrypt("x.zip", folder.newFolder("empty"), PASSWORD, false);
			fail("empty folder zipped");
		} catch (KDBizException e) {
			assertEquals("本地缓存目录里没有文件", e.getMessage());
		}
		// two downloads of one name get their own zips
		File a = folder.newFolder("a"), b = folder.newFolder("b");
		FileUtils.writeStringToFile(new File(a, "x"), "1", UTF_8);
		FileUtils.writeStringToFile(new File(b, "y"), "2", UTF_8);
		String first = EncryptDownloadUtil.createZipForEncrypt("s.zip", a, PASSWORD, false);
		EncryptDownloadUtil.createZipForEncrypt("s.zip", b, PASSWORD, false);
		// The first zip still has exactly one entry, so the second call with the same name wrote a
		// separate zip.
		assertEquals(1, new ZipFile(first).getFileHeaders().size());
	}
}
