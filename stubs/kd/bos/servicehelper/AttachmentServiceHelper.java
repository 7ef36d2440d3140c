// Stand-in for the platform's attachment service helper (URLs, sizes, preview types, panel binding).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.EncreptSessionUtils;

public class AttachmentServiceHelper {

    private static final String DEFAULT_KK_TYPES = "doc,docx,xls,xlsx,ppt,pptx,pdf,ofd,txt,csv,xml,md,jpg,jpeg,png,gif,bmp,zip,rar,7z";

    /** The URL carrying the caller's encrypted session. */
    public static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    public static long getFileSizeByPath(String path) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return IOUtils.consume(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The types kkFileView previews: custom parameter KKFILEVIEW_FILE_TYPES (comma separated) or the usual set. */
    public static String[] getKKFileViewFileTypes() {
        String types = SystemParamServiceHelper.loadCustomParameterFromCache(null).get("KKFILEVIEW_FILE_TYPES");
        return (types == null || types.trim().isEmpty() ? DEFAULT_KK_TYPES : types).trim().split("\\s*,\\s*");
    }

    /**
     * Binds files to bills' attachment panels: params formNumber, attKey (default "attachmentpanel") and
     * data, a list of {billPkId, attachments: [{name, url, size}]}; each file becomes a bos_attachment row.
     */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> params) {
        String formNumber = String.valueOf(params.get("formNumber"));
        Object attKey = params.get("attKey") == null ? "attachmentpanel" : params.get("attKey");
        Object data = params.get("data");
        if (!(data instanceof Collection) || ((Collection<?>) data).isEmpty()) {
            throw new IllegalArgumentException("missing data: [{billPkId, attachments: [{name, url, size}]}]");
        }
        for (Object bill : (Collection<Object>) data) {
            Map<String, Object> billMap = (Map<String, Object>) bill;
            Object billPkId = billMap.get("billPkId");
            Object files = billMap.get("attachments");
            if (billPkId == null || !(files instanceof Collection)) {
                throw new IllegalArgumentException("each data entry needs billPkId and attachments");
            }
            for (Object file : (Collection<Object>) files) {
                Map<String, Object> fileMap = (Map<String, Object>) file;
                String url = String.valueOf(fileMap.get("url"));
                QFilter same = new QFilter("fbilltype", "=", formNumber).and(new QFilter("finterid", "=", String.valueOf(billPkId)))
                        .and(new QFilter("fattachmentpanel", "=", attKey)).and(new QFilter("ffileid", "=", url));
                if (QueryServiceHelper.exists("bos_attachment", new QFilter[] { same })) {
                    continue;
                }
                String name = String.valueOf(fileMap.get("name"));
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                row.set("fbilltype", formNumber);
                row.set("finterid", String.valueOf(billPkId));
                row.set("fattachmentpanel", attKey);
                row.set("fattachmentname", name);
                row.set("fextname", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                row.set("fattachmentsize", fileMap.get("size") == null ? 0L : Long.parseLong(String.valueOf(fileMap.get("size"))));
                row.set("ffileid", url);
                row.set("fcreatemen", RequestContext.getOrCreate().getCurrUserId());
                row.set("fcreatetime", new Date());
                SaveServiceHelper.save(new DynamicObject[] { row });
            }
        }
    }
}
