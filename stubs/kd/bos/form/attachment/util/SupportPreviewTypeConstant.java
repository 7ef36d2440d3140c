// Stand-in for the platform's lists of file types each document server can preview.
package kd.bos.form.attachment.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SupportPreviewTypeConstant {
    private static final String[] WRITER = { "doc", "docx", "dot", "dotx", "docm", "dotm", "wps", "wpt", "rtf", "txt" };
    private static final String[] SHEET = { "xls", "xlsx", "xlt", "xltx", "xlsm", "xltm", "et", "ett", "csv" };
    private static final String[] SLIDES = { "ppt", "pptx", "pot", "potx", "pps", "ppsx", "pptm", "dps", "dpt" };
    private static final String[] PDF = { "pdf", "ofd" };

    public static final String[] wpsPublicSupportPreview = join(WRITER, SHEET, SLIDES, new String[] { "pdf" });
    public static final String[] wpsPublicV3SupportPreview = wpsPublicSupportPreview;
    public static final String[] wpsPrivateSupportPreview = join(WRITER, SHEET, SLIDES, PDF);
    /** WPS file type code (w, s, p, f) to the extensions it covers. */
    public static final Map<String, Set<String>> wpsPrivateFileTypeMapping = new LinkedHashMap<>();
    /** Yozo convert types that take a watermark. */
    public static final int[] yozoSupportWatermarkType = { YozoPreviewConvertEnum.YOZO_PREVIEW_DOC_CONVERT.getCode(),
            YozoPreviewConvertEnum.YOZO_PREVIEW_HTML_CONVERT.getCode(),
            YozoPreviewConvertEnum.YOZO_PREVIEW_PDF_CONVERT.getCode() };

    static {
        wpsPrivateFileTypeMapping.put("w", new HashSet<>(Arrays.asList(WRITER)));
        wpsPrivateFileTypeMapping.put("s", new HashSet<>(Arrays.asList(SHEET)));
        wpsPrivateFileTypeMapping.put("p", new HashSet<>(Arrays.asList(SLIDES)));
        wpsPrivateFileTypeMapping.put("f", new HashSet<>(Arrays.asList(PDF)));
    }

    private SupportPreviewTypeConstant() {
    }

    private static String[] join(String[]... parts) {
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
    }
}
