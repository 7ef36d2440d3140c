// Stand-in for the platform's service registry, with the stand-in services it hosts.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(IAttachmentService.class, new AttachmentService());
        register(IAttachmentManagerService.class, new AttachmentManagerService());
        register(ILogService.class, new LogService());
        register(IParameterReaderService.class, new SystemParamServiceHelper.ParameterReader());
        // static members are called through the instance
        SERVICES.put("SystemParamService", new SystemParamServiceHelper());
    }

    /** Host: registers an implementation under the type's and the implementation's simple names. */
    public static void register(Class<?> type, Object impl) {
        SERVICES.put(type.getSimpleName(), impl);
        SERVICES.put(impl.getClass().getSimpleName(), impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type.getSimpleName());
    }

    public static Object getService(String name) {
        return SERVICES.get(name);
    }

    /** IAttachmentService over the parameter store. */
    public static class AttachmentService implements IAttachmentService {

        @Override
        public Map<String, Object> getAttSetting() {
            Map<String, Object> saved = SystemParamServiceHelper.ParameterReader.load("bos_attachmentserverparam");
            Map<String, Object> setting = new HashMap<>(saved);
            setting.put("forbidfiletype", toList(saved.get("forbidfiletype")));
            setting.put("whitelist", toList(saved.get("whitelist")));
            return setting;
        }

        @Override
        public boolean checkFilePermission() {
            return customFlag("CHECK_FILE_PERMISSION");
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map<String, Object> getAttachmentWaterMark(String formNumber) {
            Object config = SystemParamServiceHelper.ParameterReader.load(WATERMARK_FORM).get(formNumber);
            if (config instanceof String) {
                config = JSON.parseObject((String) config);
            }
            return config instanceof Map ? (Map<String, Object>) config : new HashMap<>();
        }

        @Override
        public boolean isEncrptyPath() {
            return customFlag("ATTACHMENT_ENCRPTY_PATH");
        }

        @Override
        public boolean isImageEncrptyPath() {
            return customFlag("IMAGE_ENCRPTY_PATH");
        }

        /** The parameter form holding a watermark config (map or JSON) per form number. */
        public static final String WATERMARK_FORM = "bos_attachment_watermark";

        private static boolean customFlag(String key) {
            return Boolean.parseBoolean(SystemParamServiceHelper.loadCustomParameterFromCache(null).get(key));
        }

        private static List<String> toList(Object value) {
            List<String> list = new ArrayList<>();
            if (value instanceof String && ((String) value).trim().startsWith("{")) {
                // the types form answers its data as JSON, e.g. {"forbidfiletype":"exe,bat"}
                value = org.apache.commons.lang3.StringUtils.join(JSON.parseObject((String) value).values(), ",");
            }
            Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value
                    : value == null ? Collections.emptyList() : java.util.Arrays.asList(String.valueOf(value).split("[,;，\\s]+"));
            for (Object item : items) {
                String s = String.valueOf(item).trim();
                while (s.startsWith(".")) {
                    s = s.substring(1);
                }
                if (!s.isEmpty()) {
                    list.add(s);
                }
            }
            return list;
        }
    }

    /** IAttachmentManagerService recording each operation with its attachments. */
    public static class AttachmentManagerService implements IAttachmentManagerService {
        public final List<Object[]> operations = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
            operations.add(new Object[] { opType, new ArrayList<>(infos) });
        }
    }

    /** ILogService keeping the logs. */
    public static class LogService implements ILogService {
        public final List<Object> logs = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void addLog(AppLogInfo info) {
            logs.add(info);
        }

        @Override
        public void addLog(OpLogAppInfo info) {
            logs.add(info);
        }
    }
}
