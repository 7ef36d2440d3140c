// Stand-in for the platform's attachment field service: temporary bd_attachment rows of a page.
package kd.bos.servicehelper.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Temporary attachments are bd_attachment rows with tempfile true, the pageid of the page that
 * uploaded them, a name and the temp-file url their bytes wait at.
 */
public class AttachmentFieldServiceHelper {

    private static final String ENTITY = "bd_attachment";

    /** Removals asked for, "<source> <entityNum>/<tableName> <ids> entries <entry pk ids>". */
    public static final List<String> REMOVALS = Collections.synchronizedList(new ArrayList<>());

    /** The page's temporary attachments whose temp file has expired. */
    public static List<DynamicObject> getTimeOutAttList(String pageId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : tempRows(pageId)) {
            String url = row.getString("url");
            if (url != null && url.contains("tempfile/download.do")) {
                try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                    if (in == null) {
                        result.add(row);
                    }
                } catch (IOException e) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** Makes the page's temporary attachments those of the bill named in the JSON (PageId, PkId, BillNo, appId, formId, BillEntryPkId). */
    public static void saveTempAttachments(String json) {
        Map<String, Object> info = SerializationUtils.fromJsonString(json, Map.class);
        List<DynamicObject> rows = tempRows(String.valueOf(info.get("PageId")));
        for (DynamicObject row : rows) {
            row.set("tempfile", false);
            row.set("interid", info.get("PkId"));
            row.set("billno", info.get("BillNo"));
            row.set("appid", info.get("appId"));
            row.set("entitynum", info.get("formId"));
            row.set("entrypkid", info.get("BillEntryPkId"));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public static void batchRemoveAtt(String entityNum, String tableName, Object[] attIds, Object[] entryPkIds,
            AttachmentRemoveSource source, boolean deleteFile) {
        REMOVALS.add(source + " " + entityNum + "/" + tableName + " " + Arrays.toString(attIds) + " entries " + Arrays.toString(entryPkIds));
        Set<String> ids = new HashSet<>();
        for (Object id : attIds) {
            ids.add(String.valueOf(id));
        }
        BusinessDataServiceHelper.table(ENTITY).values().removeIf(row -> ids.contains(String.valueOf(row.getPkValue())));
    }

    private static List<DynamicObject> tempRows(String pageId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.table(ENTITY).values()) {
            if (row.getBoolean("tempfile") && pageId.equals(row.getString("pageid"))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
