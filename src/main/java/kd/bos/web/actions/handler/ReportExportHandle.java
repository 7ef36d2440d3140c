package kd.bos.web.actions.handler;

/**
 * 报表导出(report_export)的附件：与导出日志附件的校验规则相同
 */
public class ReportExportHandle extends ExportAttachHandle {
}
