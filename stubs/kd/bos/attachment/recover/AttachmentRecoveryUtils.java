// Stand-in for the platform's attachment recovery: records deletions as bos_backup_data_record rows and
// puts files (and their attachment rows) back.
package kd.bos.attachment.recover;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Set;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.LocalFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentRecoveryUtils {
    public static final String ENTITY = "bos_backup_data_record";
    private static final Log log = LogFactory.getLog(AttachmentRecoveryUtils.class);

    private AttachmentRecoveryUtils() {
    }

    public static void recordDeleteAttachmentsInfo(FileDeleteItemExt item) {
        AttachmentDeleteInfo info = item.getAttachmentDeleteInfo();
        AttachInfo attach = info.getAttachManageInfo();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("status", "0");
        row.set("backuppath", info.getBackupPath());
        row.set("originalpath", item.getPath());
        row.set("onlyrecord", item.isOnlyRecord());
        row.set("number", attach == null ? null : attach.getNumber());
        row.set("name", attach == null ? null : attach.getName());
        row.set("attachinfo", attach == null ? null : SerializationUtils.toJsonString(attach));
        RequestContext ctx = RequestContext.get();
        row.set("creator", ctx == null ? null : ctx.getUserId());
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    public static void recover(Set<Long> ids, boolean onlyFile) {
        for (Long id : ids) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            if (record == null || !"0".equals(record.getString("status"))) {
                continue;
            }
            String backupPath = record.getString("backuppath");
            String originalPath = record.getString("originalpath");
            if (backupPath != null && !backupPath.isEmpty()) {
                File source = LocalFileService.file(backupPath);
                File target = LocalFileService.file(originalPath);
                target.getParentFile().mkdirs();
                try {
                    Files.move(source.toPath(), target.toPath());
                } catch (IOException e) {
                    log.error("recover file failed: " + backupPath, e);
                    throw new KDException(e, new ErrorCode("recoverFailed", "recover failed: " + originalPath));
                }
            }
            String attachJson = record.getString("attachinfo");
            if (!onlyFile && attachJson != null && !record.getBoolean("onlyrecord")) {
                AttachInfo attach = SerializationUtils.fromJsonString(attachJson, AttachInfo.class);
                SaveServiceHelper.save(new DynamicObject[] { AttachManageService.toRow(attach, record.getString("number")) });
            }
            record.set("status", "1");
            record.set("recovertime", new Date());
            SaveServiceHelper.update(record);
        }
    }
}
