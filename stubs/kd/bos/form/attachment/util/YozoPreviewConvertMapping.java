// Stand-in for the platform's table from file extension to Yozo convert type.
package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class YozoPreviewConvertMapping {
    private static final YozoPreviewConvertMapping INSTANCE = new YozoPreviewConvertMapping();
    private final Map<String, Integer> types = new HashMap<>();

    private YozoPreviewConvertMapping() {
        for (String ext : "doc,docx,dot,dotx,wps,wpt,rtf,xls,xlsx,et,ett,ppt,pptx,dps,dpt".split(",")) {
            types.put(ext, YozoPreviewConvertEnum.YOZO_PREVIEW_DOC_CONVERT.getCode());
        }
        for (String ext : "pdf,ofd".split(",")) {
            types.put(ext, YozoPreviewConvertEnum.YOZO_PREVIEW_PDF_CONVERT.getCode());
        }
    }

    public static YozoPreviewConvertMapping getInstance() {
        return INSTANCE;
    }

    public int getConvertType(String ext) {
        Integer type = ext == null ? null : types.get(ext.toLowerCase(Locale.ENGLISH));
        return type == null ? YozoPreviewConvertEnum.YOZO_PREVIEW_HTML_CONVERT.getCode() : type;
    }
}
