/*
 * Sniffs up to the first 16 bytes of a stream to guess its real type and rewrites a file name to
 * match. getFileType peeks at the header with mark/reset and returns comma-separated candidate
 * extensions. getFileRealName compares the name's extension against those candidates: it keeps the
 * name on a match or an unknown header, and otherwise swaps the extension or returns ERROR_FILE
 * for executable content.
 */
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 根据文件头识别文件的真实类型
 */
public class FileTypeUtil {

    private static final int HEAD_SIZE = 16;

    private static final String ZIP_TYPES = "zip,docx,xlsx,xlsm,xlsb,pptx,docm,pptm,jar,apk,ofd,odt,ods,odp";

    private static final String OLE2_TYPES = "xls,doc,ppt,wps,et,dps,msg";

    private static final String EXE_TYPES = "exe,dll";

    private static final String ERROR_FILE = "errorfile.errorfile";

    /**
     * 读取文件头（mark/reset，流仍可继续使用），返回可能的文件类型（逗号分隔），无法识别时返回空串
     */
    public static String getFileType(BufferedInputStream in) throws IOException {
        byte[] head = new byte[HEAD_SIZE];
        int len = 0;
        in.mark(HEAD_SIZE);
        try {
            int n;
            // A read may return fewer bytes than asked, so reading repeats until 16 bytes or end
            // of stream; for short files len stays below 16, and startsWith rejects any signature
            // longer than len.
            while (len < HEAD_SIZE && (n = in.read(head, len, HEAD_SIZE - len)) != -1) {
                len += n;
            }
        } finally {
            // Resetting in finally rewinds to the marked start even if a read throws, so the
            // caller still reads the full content afterwards.
            in.reset();
        }
        // Signatures are tried in order and the first match wins; this check accepts a ZIP local
        // file header or an end-of-central-directory record, which covers the ZIP-based formats
        // listed.
        if (startsWith(head, len, 0x50, 0x4B, 0x03, 0x04) || startsWith(head, len, 0x50, 0x4B, 0x05, 0x06)) {
            return ZIP_TYPES;
        }
        if (startsWith(head, len, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)) {
            return OLE2_TYPES;
        }
        if (startsWith(head, len, '%', 'P', 'D', 'F')) {
            return "pdf";
        }
        if (startsWith(head, len, 0x89, 'P', 'N', 'G')) {
            return "png";
        }
        if (startsWith(head, len, 0xFF, 0xD8, 0xFF)) {
            return "jpg,jpeg";
        }
        if (startsWith(head, len, 'G', 'I', 'F', '8')) {
            return "gif";
        }
        // BM后的4字节为文件大小，再4字节保留位为0
        if (startsWith(head, len, 'B', 'M') && len >= 10 && head[6] == 0 && head[7] == 0 && head[8] == 0 && head[9] == 0) {
            return "bmp";
        }
        if (startsWith(head, len, 0x49, 0x49, 0x2A, 0x00) || startsWith(head, len, 0x4D, 0x4D, 0x00, 0x2A)) {
            return "tif,tiff";
        }
        if (startsWith(head, len, 'R', 'a', 'r', '!', 0x1A, 0x07)) {
            return "rar";
        }
        if (startsWith(head, len, '7', 'z', 0xBC, 0xAF, 0x27, 0x1C)) {
            return "7z";
        }
        if (startsWith(head, len, 0x1F, 0x8B)) {
            return "gz,tgz";
        }
        if (startsWith(head, len, 'M', 'Z')) {
            return EXE_TYPES;
        }
        return "";
    }

    /**
     * 文件头与后缀不符时返回以真实类型为后缀的文件名；伪装成其他类型的可执行文件返回errorfile.errorfile
     */
    public static String getFileRealName(String fileName, BufferedInputStream in) throws IOException {
        String realTypes = getFileType(in);
        if (realTypes.isEmpty()) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        // The extension is lowercased with a fixed locale, so "A.PNG" compares as "png"; a name
        // without a dot gets an empty extension, which matches no candidate.
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        List<String> types = Arrays.asList(realTypes.split(","));
        if (types.contains(ext)) {
            return fileName;
        }
        // Example: "a.txt" starting with MZ returns ERROR_FILE, while "setup.exe" with the same
        // header was already kept by the match above.
        if (EXE_TYPES.equals(realTypes)) {
            return ERROR_FILE;
        }
        // Example: "report.txt" holding ZIP content gets candidates [zip, docx, ...], and "txt" is
        // not among them, so the result is "report.zip"; a dotless "report" would also become
        // "report.zip".
        return (dot < 0 ? fileName : fileName.substring(0, dot)) + "." + types.get(0);
    }

    private static boolean startsWith(byte[] head, int len, int... magic) {
        if (len < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            // Java bytes are signed, so masking with 0xFF lets a stored 0x89 or 0xFF compare equal
            // to the unsigned values in magic.
            if ((head[i] & 0xFF) != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
