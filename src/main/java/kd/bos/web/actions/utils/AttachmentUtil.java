/*
 * Static helpers for attachment handling in web actions. They map a file extension to a MIME type
 * through a fixed table, build limit-exceeded messages from a public system parameter, assemble
 * the saveOfficeDocument call list, URL-encode paths and compute second-level timestamps. The two
 * preview-watermark builders fetch the same settings map from IAttachmentService and share the
 * private getAlpha and getFontSize parsers. They then shape the result either as a Watermark
 * object for WPS or as a plain parameter map for Yozo. The only shared state is the type table,
 * built once at class load and never modified afterwards.
 */
package kd.bos.web.actions.utils;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.web.DispatchServiceHelper;

/**
* 附件辅助工具类
*
*/
public class AttachmentUtil {

	private final static Log log = LogFactory.getLog(AttachmentUtil.class);

	/**
	 * Keys are lowercase extensions without the dot and values are MIME types; mixed-case input
	 * still matches through the case-insensitive loop in getFileContentType.
	 */
	private static final Map<String, String> typeMap = getTypeMap();

	/**
	 * Resource project name passed to ResManager when loading the localized tip strings.
	 */
	private static final String BOS_ATTACHMENT = "bos-attachment";

	/**
	 * 兼容老接口(图片上传时使用此方法获取contentType)
	 * 
	 * @deprecated
	 * @param imageName
	 * @return
	 */
	@Deprecated
	public static String getImageContentType(String imageName) {
		// Delegates unchanged, so image names resolve through the same extension table as any
		// other file.
		return getFileContentType(imageName);
	}

	public static String getFileContentType(String fileName) {
		// The extension is everything after the last dot; with no dot, lastIndexOf gives -1 and
		// the whole name becomes the extension, e.g. "README" looks up "README". A null name
		// throws NullPointerException.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		// Exact match first; the loop below is a case-insensitive fallback, so "Photo.JPG" misses
		// here but matches key "jpg" and returns image/jpeg.
		if (typeMap.containsKey(ext)) {
			return typeMap.get(ext);
		} else {
		    for (final Map.Entry<String, String> entry : typeMap.entrySet()) {
		        final String key = entry.getKey();
		        if (key.equalsIgnoreCase(ext)) {
		            return entry.getValue();
		        }
		    }
		    // Unknown extensions get the generic binary type rather than null.
		    return "application/octet-stream";
		}

	}

	/**
	 * Several extensions share one type, e.g. jpeg, jpg, jpe and jfif all map to image/jpeg.
	 */
	private static Map<String, String> getTypeMap() {
		Map<String, String> map = new HashMap<>(16);

		map.put("jpeg", "image/jpeg");
		map.put("jpg", "image/jpeg");
		map.put("jpe", "image/jpeg");
		map.put("jfif", "image/jpeg");

		map.put("gif", "image/gif");

		map.put("bmp", "image/bmp");
		map.put("dib", "image/dib");

		map.put("png", "image/png");
		map.put("rle", "image/rle");

		map.put("emf", "image/x-emf");
		map.put("pcx", "image/x-pcx");
		map.put("dcx", "application/x-dcx");

		map.put("pic", "image/pict");
		map.put("tga", "image/x-tga");

		map.put("tif", "image/tiff");
		map.put("wmf", "image/x-wmf");

		map.put("pdf", "application/pdf");

		return map;
	}

	/**
	 * 获取上传或下载次数超过限制的提示信息
	 * 
	 * @param fieldKey
	 * @return
	 */
	public static String getUploadOrDownloadLimitTips(String fieldKey) {
		// The limit text comes straight from the public parameter named by fieldKey, so fieldKey
		// must be such a parameter key, e.g. downloadlimit.
		String limit = getDownloadOrUploadTimesLimit(fieldKey);
		String action = ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", BOS_ATTACHMENT, new Object[0]);
		// Any key other than downloadlimit is worded as an upload limit; a null fieldKey throws
		// here.
		if (fieldKey.equals("downloadlimit")) {
			action = ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT, new Object[0]);
		}
		// %1$s appears three times, so the action word is repeated in each place, and %2$s
		// receives the limit, e.g. action 下载 and limit 100 give a message starting 下载次数超过限制100.
		return String
			.format(ResManager.loadKDString("%1$s次数超过限制%2$s，请稍后再试或修改公共设置-系统参数-附件图片参数-附件%1$s限制-附件%1$s次数限制的设置值。",
				"AttachUploadLimitPlugin_12", BOS_ATTACHMENT, new Object[0]), action, limit);
	}

	private static String getDownloadOrUploadTimesLimit(String type) {
		// Reads the parameter through the SystemParamService cache; toString throws
		// NullPointerException if the service returns null.
		Object setStr = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache",
			new Object[] {type});
		return setStr.toString();

	}

	/**
	 * 组装调用参数
	 * 
	 * @param tempUrl
	 */
	public static List<Map<String, Object>> assembleParam(String tempUrl, String key) {
		// Returns a one-element list holding a single action map, where key a names the action and
		// key p holds a list with one url/fileKey map, e.g. [{a=saveOfficeDocument,
		// p=[{url=tempUrl, fileKey=key}]}].
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> actionMap = new HashMap<>();
		actionMap.put("a", "saveOfficeDocument");

		List<Map<String, String>> paramList = new ArrayList<>();

		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("url", tempUrl);
		paramMap.put("fileKey", key);
		paramList.add(paramMap);
		actionMap.put("p", paramList);

		list.add(actionMap);

		return list;
	}

	/**
	 * 对路径编码，因为路径中出现/需要经过编码才可以
	 * 
	 * @param path
	 * @return
	 */
	public static String encodePath(String path) {
		String encodePath = path;

		try {
			log.debug("before encodePath get path is:" + path);
			// One leading slash is dropped before encoding, so "/a/b.pdf" becomes "a%2Fb.pdf"
			// instead of starting with %2F.
			if (encodePath.startsWith("/")) {
				encodePath = encodePath.substring(1);
			}
            encodePath = URLEncoder.encode(encodePath, "utf-8");
			log.debug("after encodePath get path is:" + encodePath);
		} catch (UnsupportedEncodingException e) {
			// If encoding fails the original, unencoded path is returned.
			log.error("path encode error:" + path, e);
			encodePath = path;
		}

		return encodePath;
	}
	
	/**
	 * 当前时间秒数
	 * 
	 * @return
	 */
    public static int getSecondTimestamp() {
        Date date = new Date();
        // Takes the millisecond epoch as a decimal string and drops its last three digits,
        // truncating to whole seconds, e.g. 1700000000123 becomes 1700000000.
        String timestamp = String.valueOf(date.getTime());
        int length = timestamp.length();
        // Only a value shorter than four digits, under one second since the epoch, yields 0.
        if (length > 3) {
            return Integer.parseInt(timestamp.substring(0, length - 3));
        } else {
            return 0;
        }
    }
    
    /**
     * 初始化WPS水印信息
     * @param formNumber
     *            表单标识
     * @return
     */
    public static Watermark getWatermarkForWpsPreview(String formNumber) {
        // A blank form number, empty settings or a disabled preview watermark all return this
        // default Watermark with nothing set.
        Watermark wpsWatermark = new Watermark();
        if (StringUtils.isBlank(formNumber)) {
            return wpsWatermark;
        }
        Object watermarkInfo = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttachmentWaterMark",
            new Object[] {formNumber});
        // A non-Map or empty service result is treated as no watermark configured.
        if (watermarkInfo instanceof Map && ((Map)watermarkInfo).size() > 0) {
            Map<String, Object> watermarkMap = (Map<String, Object>)watermarkInfo;
            // Concatenating with an empty string turns a missing key into "null", which parses as
            // false.
            boolean addPreviewWatermark = Boolean.parseBoolean(watermarkMap.get("addpreviewwatermark") + "");
            if (!addPreviewWatermark) {
                return wpsWatermark;
            }
            int fontSize = getFontSize(watermarkMap);
            // Type is 1 when visible is "true" and 0 otherwise, including when the key is missing.
            wpsWatermark.setType(Boolean.parseBoolean(String.valueOf(watermarkMap.get("visible"))) ? 1 : 0);
            wpsWatermark.setValue(String.valueOf(watermarkMap.get("text")));
            // E.g. fontSize "20px" yields the font string "bold 20px Serif".
            wpsWatermark.setFont("bold " + fontSize + "px Serif");
            // May be null when no colour is configured.
            wpsWatermark.setFillstyle(getFillStyle(watermarkMap));
            // 处理水印密度
            if (watermarkMap.get("density") instanceof String) {
                String density = watermarkMap.get("density").toString();
                if (StringUtils.equals(density, "0")) {
                    wpsWatermark.setHorizontal(360);
                    wpsWatermark.setVertical(100);
                }
                if (StringUtils.equals(density, "1")) {
                    wpsWatermark.setHorizontal(220);
                    wpsWatermark.setVertical(60);
                }
                if (StringUtils.equals(density, "2")) {
                    wpsWatermark.setHorizontal(120);
                    wpsWatermark.setVertical(30);
                }
            }
        }
        log.debug("wps get watermark is:" + SerializationUtils.toJsonString(wpsWatermark));
        return wpsWatermark;
    }

    /**
     * 获取水印颜色
     * 
     * @param watermarkMap
     * @return
     */
    private static String getFillStyle(Map<String, Object> watermarkMap) {
        // Alpha is computed before the colour check, so a blank colour returns null whatever the
        // opacity.
        float alpha = getAlpha(watermarkMap);
        String colorString = (String)watermarkMap.get("color");
        if (StringUtils.isBlank(colorString)) {
            return null;
        }
        // Color.decode throws NumberFormatException on text it cannot parse; e.g. "#FF0000" with
        // globalAlpha 30 yields rgba(255,0,0,0.3).
        Color color = Color.decode(colorString);
        return "rgba(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + alpha + ")";
    }
    
    /**
     * 追加下载来源来源用于区分某种第三方插件下载
     * @param url
     * @param source
     * @return
     */
    public static String addDownloadSourceParam(String url, String source) {
        // Plain concatenation: the caller must include any separator such as & in source.
        return url + source;
    }
    
    /**
     * 是否是从第三方插件下载
     * @param request
     * @return
     */
    public static boolean isFrom3rdPreviewOrEdit(HttpServletRequest request) {
        // Any non-empty value of isFromWps, isFromYozo or fromOnlyOffice counts, even "false".
        return StringUtils.isNotEmpty(request.getParameter("isFromWps"))
                || StringUtils.isNotEmpty(request.getParameter("isFromYozo")) 
                || StringUtils.isNotEmpty(request.getParameter("fromOnlyOffice"));
    }
    
    /**
     * 初始化yozo水印信息
     * @param formNumber
     *            表单标识
     * @return
     */
    public static Map<String, Object> getWatermarkForYozoPreview(String formNumber) {
        // Returned empty for a blank form number, no settings or a disabled preview watermark, the
        // same gates as the WPS builder.
        Map<String, Object> watermarkParam = new HashMap<>();
        if (StringUtils.isBlank(formNumber)) {
            return watermarkParam;
        }
        Object watermarkInfo = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttachmentWaterMark",
            new Object[] {formNumber});
        if (watermarkInfo instanceof Map && ((Map)watermarkInfo).size() > 0) {
            Map<String, Object> watermarkMap = (Map<String, Object>)watermarkInfo;
            boolean addPreviewWatermark = Boolean.parseBoolean(watermarkMap.get("addpreviewwatermark") + "");
            if (!addPreviewWatermark) {
                return watermarkParam;
            }
            int fontSiz = getFontSize(watermarkMap);
            float alpha = getAlpha(watermarkMap);
            String colorString = (String)watermarkMap.get("color");
            // Unlike the WPS path, a missing colour defaults to black instead of leaving the
            // colour unset.
            if (StringUtils.isBlank(colorString)) {
                colorString = "#000000";
            }
            watermarkParam.put("wmContent", watermarkMap.get("text"));// 水印内容
            watermarkParam.put("wmSize", fontSiz);// 水印大小
            watermarkParam.put("wmColor", colorString);// 水印颜色
            // Transparency is the 0 to 1 fraction from getAlpha; density is passed through raw,
            // whereas the WPS path converts it to spacing.
            watermarkParam.put("wmTransparency", alpha);
            watermarkParam.put("density", watermarkMap.get("density"));
        }
        log.debug("yozo get watermark is:" + SerializationUtils.toJsonString(watermarkParam));
        return watermarkParam;
    }
    
    /**
     * 获取透明度
     * 
     * @param watermarkMap
     * @return
     */
    private static float getAlpha(Map<String, Object> watermarkMap) {
        // globalAlpha is a percentage stored as an Integer; a missing value defaults to 10, giving
        // 0.1, and a value of another type throws ClassCastException.
        Integer globalAlpha = (Integer)watermarkMap.get("globalAlpha");
        if (globalAlpha == null) {
            globalAlpha = 10;
        }
        return globalAlpha / 100f;
    }
    
    /**
     * 获取字体大小
     * 
     * @param watermarkMap
     * @return
     */
    private static int getFontSize(Map<String, Object> watermarkMap) {
        // Only values ending in px are parsed, by stripping the suffix, e.g. "24px" gives 24;
        // blank or other forms fall back to 12, and a non-numeric prefix throws
        // NumberFormatException.
        String fontSize = (String)watermarkMap.get("fontSize");
        String fontSizeValue = "12";
        if (StringUtils.isNotBlank(fontSize) && fontSize.endsWith("px")) {
            fontSizeValue = fontSize.substring(0, fontSize.length() - 2);
        }
        return Integer.parseInt(fontSizeValue);
    }
    
    /**
     * 追加当前登录用户id
     * @param url
     * @return
     */
    public static String appendUid(String url) {
        // Appends with &, so url must already carry a query string; the id comes from
        // RequestContext.get().
        return url + "&sourceUID=" + RequestContext.get().getCurrUserId();
    }
	
}
