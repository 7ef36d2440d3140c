/*
 * Creates uniquely named directories under java.io.tmpdir and writes streams into them.
 * createSaveDir appends a random UUID to the name. flushToLocal copies a stream into saveDir, or
 * into a subDir inside it, and returns the absolute path.
 */
package kd.bos.svc.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 本地临时目录中的文件处理
 */
public class FileHandlerUtil {

	/**
	 * 在临时目录下新建一个空目录
	 */
	public static File createSaveDir(String name) {
		// FilenameUtils.getName keeps only the last path segment, so a/b/c.txt becomes c.txt.
		File dir = new File(System.getProperty("java.io.tmpdir"), FilenameUtils.getName(name) + "_" + UUID.randomUUID());
		// mkdirs returns false if the directory could not be made or already exists, and both
		// cases throw.
		if (!dir.mkdirs()) {
			throw new IllegalStateException("create dir failed: " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * 将流写入saveDir/subDir/fileName，返回文件路径
	 *
	 * @param closeIn 写完后是否关闭输入流
	 */
	public static String flushToLocal(String fileName, String subDir, InputStream in, File saveDir, boolean closeIn)
			throws IOException {
		File dir = subDir == null || subDir.isEmpty() ? saveDir : new File(saveDir, FilenameUtils.getName(subDir));
		File file = new File(dir, FilenameUtils.getName(fileName));
		try {
			FileUtils.copyToFile(in, file);
		} finally {
			if (closeIn) {
				IOUtils.closeQuietly(in);
			}
		}
		return file.getAbsolutePath();
	}
}
