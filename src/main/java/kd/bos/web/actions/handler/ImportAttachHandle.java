package kd.bos.web.actions.handler;

/**
 * 引入日志(bos_importlog)上的附件：与导出日志附件的校验规则相同
 */
public class ImportAttachHandle extends ExportAttachHandle {
}
