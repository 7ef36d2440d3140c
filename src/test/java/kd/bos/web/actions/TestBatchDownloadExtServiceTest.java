/*
 * Checks two ways of running the batch-download extension class. One test points the attachment
 * file service at a temporary root with the extension class named by a system property. It then
 * checks that a download returns the extension's content instead of the stored bytes. The other
 * runs the class's `main` in a child JVM, with a `source.jpg` in its working folder, and expects
 * exit code 0.
 */
package kd.bos.web.actions;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.*;

import org.apache.commons.io.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.impl.LocalFileService;

public class TestBatchDownloadExtServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		// Both properties are global to the JVM, so they are cleared to keep later tests on the
		// default root and no extension.
		System.clearProperty("fileserver.root");
		System.clearProperty("fileservice.ext.classname");
	}

	@Test
	public void downloadThroughFileServiceCarriesExtensionContent() throws IOException {
		System.setProperty("fileserver.root", folder.getRoot().getPath());
		System.setProperty("fileservice.ext.classname", TestBatchDownloadExtService.class.getName());
		FileUtils.writeStringToFile(LocalFileService.file("/t1/p.txt"), "plain", UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileServiceFactory.getAttachmentFileService().download("/t1/p.txt", out, "X11");
		// The stored file holds "plain", so this proves the content came from the extension class.
		assertEquals("被加密了", new String(out.toByteArray(), UTF_8));
	}

	@Test
	public void mainReadsSourceJpgAndEndsCleanly() throws Exception {
		FileUtils.writeByteArrayToFile(folder.newFile("source.jpg"), new byte[10000]);
		// The child JVM reuses this JVM's java binary and classpath and runs in the temporary
		// folder, where it finds the 10000-byte `source.jpg`.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TestBatchDownloadExtService.class.getName())
				.directory(folder.getRoot()).redirectErrorStream(true).start();
		String out = IOUtils.toString(p.getInputStream(), UTF_8);
		// Its merged stdout and stderr are the failure message, so a nonzero exit shows what it
		// printed.
		assertEquals(out, 0, p.waitFor());
	}
}
