// Stand-in for the platform's attachment control helpers (permission target of a page, panel
// metadata of a form, reading a file by URL).
package kd.bos.form.attachment.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class AttachmentKit {
    private AttachmentKit() {
    }

    public static String getPermissionEntityNum(IFormView view) {
        return view.getEntityId();
    }

    public static Object getPermissionBillPkId(IFormView view) {
        return view.getModel().getValue("id");
    }

    public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId) {
        List<AttachmentPanelAp> aps = new ArrayList<>();
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata meta = id == null ? null : (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        if (meta != null) {
            for (Object item : meta.getItems()) {
                if (item instanceof AttachmentPanelAp) {
                    aps.add((AttachmentPanelAp) item);
                }
            }
        }
        return aps;
    }

    /** The content at the URL, read fully (the connection is closed before the caller gets it). */
    public static InputStream getInputStreamByUrl(String url, boolean ignored) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new ByteArrayInputStream(IOUtils.toByteArray(in));
        }
    }
}
