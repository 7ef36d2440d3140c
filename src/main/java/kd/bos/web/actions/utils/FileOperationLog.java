/*
 * Records operation logs for file actions. Two createAppLog methods build business log entries and
 * send them to the log service. createAttachLog turns a download request into one AttachmentInfo
 * and hands it to the attachment manager service as a DownloadFromUrl operation. Callers reach
 * everything through the single instance from getInstance; the log service is resolved once, when
 * that instance is built, and the shared distributed cache is only read here. The nested enum
 * pairs a localized operation name with a description format whose %s matches the bridge
 * parameters of the multilingual createAppLog.
 */
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class FileOperationLog {
    private static final String PAGE_ID = "pageId";
    private static final String APP_ID = "appId";
    /**
     * Eager singleton; the private constructor keeps other code from creating more instances.
     */
    private static FileOperationLog fileOperationLog = new FileOperationLog();
    private ILogService service = ServiceFactory.getService(ILogService.class);
    /**
     * Cache key prefixes; the request's id parameter is appended to find JSON entity data stored
     * for a temporary attachment file or a report file.
     */
    private static final String ATTATCHMENT_CHECKID = "TempFileCheckId:";
    private static final String REPORT_CHECKID = "ReportTempFileCheckId:";
    private static final String ID_MAP_KEY = "id";
    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

    private FileOperationLog() {
    }

    public static FileOperationLog getInstance() {
        return fileOperationLog;
    }

    /**
     * Distributed cache read by createAttachLog to recover the entity number and app id when the
     * request carries no app id.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * 业务日志记录
     *
     * @param bizObjID
     * @param opName
     * @param opDesc
     * @deprecated 推荐使用国际化枚举
     */
    @Deprecated
    public void createAppLog(String bizObjID, String opName, String opDesc) {
        // Plain-text variant: opName and opDesc are stored as given, and the app id is looked up
        // from the form number passed as bizObjID.
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        service.addLog(appLogInfo);
    }

    /**
     * 业务日志记录
     *
     * @param bizObjID
     * @param opNameBridge
     * @param opDescBridge
     * @param opDescArgs
     */
    public void createAppLog(String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
        // The name is stored under the fixed key attachOp with its language bridge, and opDescArgs
        // fill the description format, e.g. DOWNLOAD_SUCCESS's description bridge with the file
        // name as its one argument.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setOpName("attachOp", opNameBridge);
        appLogInfo.setOpDesc(opDescBridge, opDescArgs);
        service.addLog(appLogInfo);
    }

    public void createAttachLog(HttpServletRequest request, String fileName) {
        // Any agent not detected as mobile counts as web.
        boolean isWeb = !FileClientUtil.checkAgentIsMobile(request);

        // 排除移动端和web端离线下载
        if (isWeb && StringUtils.isNotEmpty(request.getParameter(PAGE_ID))) {
            return;
        }
        // Web requests with a pageId are skipped outright, but mobile ones only when they also
        // send a Referer header, so a mobile request with a pageId and no Referer is still logged.
        if (!isWeb && StringUtils.isNotEmpty(request.getParameter(PAGE_ID)) && StringUtils.isNotEmpty(request.getHeader("Referer"))) {
            return;
        }

        String path = request.getParameter("path");
        // Without a path parameter, the logged URL is rebuilt from the request itself.
        if (StringUtils.isEmpty(path) || path.length() < 1) {
            path = dealPathWithOutPath(request);
        } else {
            //去除路径开头重复的斜杠“//”
            while (path.startsWith("//")) {
                // Drops one leading slash per pass, e.g. ///a/b becomes /a/b, so exactly one
                // leading slash remains.
                path = path.substring(1);
            }
        }

        RequestContext rc = RequestContext.get();

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setAttSourceType(AttachmentType.attachmenturl);

        // The form id and the app id each fall back to an alternative parameter name.
        String fid = request.getParameter("fId");
        if (StringUtils.isEmpty(fid)) {
            fid = request.getParameter("formid");
        }
        String appId = request.getParameter(APP_ID);
        if (StringUtils.isEmpty(appId)) {
            appId = request.getParameter("routeappid");
        }
        // The cache is consulted only when neither app id parameter is present; the attachment key
        // is tried first and the report key only if the first yields a blank value.
        if (StringUtils.isEmpty(appId)) {
            String id = request.getParameter("id");
            String value = cache.get(ATTATCHMENT_CHECKID + id);
            if (StringUtils.isBlank(value)) {
                value = cache.get(REPORT_CHECKID + id);
            }
            Map<String, Object> refEntitiyMap = null;
            if (StringUtils.isNotBlank(value)) {
                refEntitiyMap = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
            }

            // Values found in the cached JSON replace fid even when a form id parameter was given;
            // keys missing from the map leave the current values.
            if (!CollectionUtils.isEmpty(refEntitiyMap)) {
                if (refEntitiyMap.containsKey("entityNum")) {
                    fid = refEntitiyMap.get("entityNum").toString();
                }
                if (refEntitiyMap.containsKey("appId")) {
                    appId = refEntitiyMap.get("appId").toString();
                }
            }
        }

        if (StringUtils.isNotEmpty(fid)) {
            attachmentInfo.setEntityNum(fid);
        }
        if (StringUtils.isNotEmpty(appId)) {
            attachmentInfo.setAppId(appId);
        } else {
            // An empty app id is replaced by a localized placeholder label rather than left unset.
            attachmentInfo.setAppId(ResManager.loadKDString("空应用", "AttachmentAction_30", "bos-attachment"));
        }
        String billNo = request.getParameter("billNo");
        attachmentInfo.setBillno(billNo);
        attachmentInfo.setExt(AttachmentOpLogUtil.getExtFromFileName(fileName));
        attachmentInfo.setFileName(fileName);
        attachmentInfo.setFilelocation(AttachmentOpLogUtil.getLocationTypeByUrlV1(path));
        attachmentInfo.setDownloadUrl(path);
        // The preview URL is the download URL with download.do replaced by preview.do; a URL
        // without that text is copied unchanged.
        attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
        // Fields that a URL download has no source for are set to empty strings and the Single
        // field type.
        attachmentInfo.setMark("");
        attachmentInfo.setFieldKey("");
        attachmentInfo.setFieldType(FieldType.Single);
        attachmentInfo.setBillPkId("");
        Date now = new Date();
        attachmentInfo.setCreateTime(now);
        attachmentInfo.setCreateUserId(rc.getUserId());
        attachmentInfo.setModifyTime(now);
        attachmentInfo.setClient(isWeb ? "web" : "mobile");
        List<AttachmentInfo> resultList = new ArrayList<>(16);
        resultList.add(attachmentInfo);
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        // The record is only handed on here; the manager service receives it as a
        // download-from-URL operation.
        managerService.afterDoOperation(resultList, AttachmentOpType.DownloadFromUrl);
    }

    /**
     * Builds the URL to log. If configKey and id are both present, only those two are kept as the
     * query, e.g. .../x?configKey=a&id=7; otherwise the whole original query string follows the
     * question mark, and a request without a query string is logged as its URL alone.
     */
    private static String dealPathWithOutPath(HttpServletRequest request) {
        String path;
        if (StringUtils.isNotEmpty(request.getParameter("configKey")) && StringUtils.isNotEmpty(request.getParameter("id"))) {
            path = request.getRequestURL().append("?configKey=").append(request.getParameter("configKey")).append("&id=").append(request.getParameter("id")).toString();
        } else {
            String queryString = request.getQueryString();
            path = queryString == null ? request.getRequestURL().toString()
                    : request.getRequestURL().append("?").append(queryString).toString();
        }
        return path;
    }

    /**
     * 文件相关操作日志枚举
     */
    public enum FileOperationEnum {
        /**
         * Both constants share one operation name resource; each description format takes one %s
         * argument, the file name.
         */
        DOWNLOAD_SUCCESS(1, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"), new MultiLangEnumBridge("下载文件%s成功", "FileOperationLog_1", "bos-attachment")),
        DOWNLOAD_FAIL(2, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"), new MultiLangEnumBridge("下载文件%s失败", "FileOperationLog_2", "bos-attachment")),
        ;

        private int type;

        private FileOperationEnum(int type, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescFormatBridge) {
            this.type = type;
            this.opNameBridge = opNameBridge;
            this.opDescFormatBridge = opDescFormatBridge;
        }

        private MultiLangEnumBridge opNameBridge = null;

        private MultiLangEnumBridge opDescFormatBridge = null;

        /**
         * Resolves the localized text through the bridge on every call; the two bridge getters
         * return the bridges themselves for the multilingual createAppLog.
         */
        public String getOpName() {
            return opNameBridge.loadKDString();
        }

        public String getOpDescFormat() {
            return opDescFormatBridge.loadKDString();
        }

        public MultiLangEnumBridge getOpNameBridge() {
            return opNameBridge;
        }

        public MultiLangEnumBridge getOpDescFormatBridge() {
            return opDescFormatBridge;
        }
    }
}
