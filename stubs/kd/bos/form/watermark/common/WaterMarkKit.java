// Stand-in for the platform's download watermark helper (plain: on by a tenant property, the stream handed on unchanged).
package kd.bos.form.watermark.common;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import kd.bos.model.WaterMarkSource;

public class WaterMarkKit {
    private WaterMarkKit() {
    }

    public static boolean isAddDownloadWaterMark(String fileName, HttpServletRequest request) {
        return Boolean.parseBoolean(System.getProperty("attachment.download.watermark"));
    }

    public static InputStream addWaterMark(String fId, String fileName, InputStream in, WaterMarkSource source) {
        return in;
    }
}
