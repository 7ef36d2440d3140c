// Stand-in for the platform's attachment center: rows of bos_svc_attachment in the in-memory store.
package kd.bos.attachment.manage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachManageService {
    public static final String ENTITY = "bos_svc_attachment";

    public String saveAttach(AttachInfo attachInfo) {
        List<AttachInfo> one = new ArrayList<>(1);
        one.add(attachInfo);
        return saveAttach(one).get(0);
    }

    public List<String> saveAttach(List<AttachInfo> attachInfos) {
        List<String> numbers = new ArrayList<>(attachInfos.size());
        DynamicObject[] rows = new DynamicObject[attachInfos.size()];
        for (int i = 0; i < rows.length; i++) {
            String number = UUID.randomUUID().toString().replace("-", "");
            rows[i] = toRow(attachInfos.get(i), number);
            numbers.add(number);
        }
        SaveServiceHelper.save(rows);
        return numbers;
    }

    /** A new row holding the attachment's data under the given number. */
    public static DynamicObject toRow(AttachInfo info, String number) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("number", number);
        row.set("name", info.getName());
        row.set("ext", info.getExt());
        row.set("path", info.getPath());
        row.set("bizappid", info.getBizAppId());
        // the attachment table keeps text trimmed: the " " placeholder reads back empty
        row.set("identify", info.getIdentify() == null ? null : info.getIdentify().trim());
        row.set("source", info.getSource());
        row.set("orgid", info.getOrgId());
        row.set("status", info.getStatus());
        row.set("size", info.getSize());
        RequestContext ctx = RequestContext.get();
        row.set("creator", ctx == null ? null : ctx.getUserId());
        row.set("createtime", new Date());
        return row;
    }

    private static Collection<DynamicObject> rows(String field, String value) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[] { new QFilter(field, "=", value) })
                .values();
    }

    public String getAttachPath(String number) {
        if (number == null) {
            return null;
        }
        // a download path comes with "/" in front of the number
        for (DynamicObject row : rows("number", number.startsWith("/") ? number.substring(1) : number)) {
            return row.getString("path");
        }
        return null;
    }

    public AttachIdentify getAttachIdentify(String pathOrNumber) {
        DynamicObject found = null;
        for (DynamicObject row : rows("number", pathOrNumber)) {
            found = row;
        }
        if (found == null) {
            for (DynamicObject row : rows("path", pathOrNumber)) {
                found = row;
            }
        }
        if (found == null) {
            return new AttachIdentify(pathOrNumber, 0, null, null);
        }
        String path = found.getString("path");
        AttachInfo info = new AttachInfo();
        info.setNumber(found.getString("number"));
        info.setName(found.getString("name"));
        info.setExt(found.getString("ext"));
        info.setPath(path);
        info.setBizAppId(found.getString("bizappid"));
        info.setIdentify(found.getString("identify"));
        info.setSource(found.get("source"));
        info.setOrgId(found.get("orgid"));
        info.setStatus(found.get("status"));
        info.setSize(found.getLong("size"));
        return new AttachIdentify(path, rows("path", path).size(), info, found.getPkValue());
    }

    public void deleteAttachInfo(AttachIdentify attachIdentify) {
        if (attachIdentify.getRowId() != null) {
            BusinessDataServiceHelper.table(ENTITY).remove(attachIdentify.getRowId());
        }
    }
}
