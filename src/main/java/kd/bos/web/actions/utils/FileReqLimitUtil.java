/*
 * Limits file transfers per user in three ways: a request count per second, minute, hour or day
 * taken from a public system parameter; a running byte total per minute; and a maximum size for a
 * single file. Counters live in a distributed cache with expiry. The size checks go through
 * CapacityLimiter scenes, whose own maximum can replace the configured limit. Each check has a
 * variant that, on failure, writes a JSON error to the response through writeOverMaxSize. Locks on
 * interned key strings serialize updates only within one JVM.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.capacity.limiter.CapacityErrorCode;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @desc: 文件请求限流工具类
 */
public class FileReqLimitUtil {

    /**
     * Holds the per-minute byte totals, the per-period request counters, the last seen limit
     * setting and the registry of counter keys.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FileReqLimitUtil", new DistributeCacheHAPolicy(true, true));

    private static Log log = LogFactory.getLog(FileReqLimitUtil.class);
    /**
     * Prefix of the registry key whose value is a JSON list of every counter key created under the
     * current setting, so that all of them can be deleted together when the setting changes.
     */
    private static final String LIMIT_COUNT_ALLKEY = "limit:count:allkey:";
    private static final String ERROR = "error";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String STATUS = "status";
    private static final String DESCRIPTION = "description";

    /**
     * 文件请求限流（只校验请求次数限制）
     *
     * @param checkKey 场景key
     * @param fileSize 文件大小
     * @return
     */
    public static boolean checkLimitReq(String checkKey, int fileSize) {
        // Returns checkReqCountLimit's result, which is true when a count limit has been reached;
        // any other scene key gives false.
        if ("download".equals(checkKey)) {
            return checkReqCountLimit(checkKey);
        } else if ("uploadFile".equals(checkKey)) {
            if (!checkReqCountLimit(checkKey)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 校验用户单位时间内传输文件总大小，达到限流的并发调用，超出部分请求返回异常等待 非原子操作，仅做限流
     *
     * @param response          response
     * @param checkKey          场景标识
     * @param fileSize          文件大小
     * @param defaultLimitSize  附件上传默认限流值
     * @param fileName          文件名称
     * @param fromAttachment    是否来自附件界面
     * @return 是否允许
     * @throws IOException 异常
     */
    public static boolean checkTotalFileSize(HttpServletResponse response, String checkKey, long fileSize, long defaultLimitSize, String fileName, boolean fromAttachment) throws IOException {
        boolean checkResult = checkTotalFileSize(checkKey, fileSize, defaultLimitSize);
        // Read here only to build the error message; a non-numeric property value throws
        // NumberFormatException.
        long limitSize = Long.parseLong(System.getProperty("filesize.minute.limit", String.valueOf(defaultLimitSize)));
        if (checkResult) {
            //校验成功
            return true;
        } else {
            //校验失败返回错误信息
            if (fromAttachment) {
                // Attachment uploads get the message without a file name; other uploads name the
                // file.
                writeOverMaxSize(response, fileSize, limitSize);
            } else {
                writeOverMaxSize(response, fileName, fileSize, limitSize);
            }
        }
        return false;
    }

    /**
     * 校验用户单位时间内传输文件总大小，达到限流的并发调用，超出部分请求返回异常等待 非原子操作，仅做限流
     * @param checkKey 传输文件操作
     * @param fileSize 当前文件数量总大小，包含当前文件大小
     * @param defaultLimitSize 默认限流值,但依然优先使用系统参数限流值
     * @return 是否允许
     */
    public static boolean checkTotalFileSize(String checkKey, long fileSize, long defaultLimitSize) {
        long userId = RequestContext.get().getCurrUserId();
        // The system property filesize.minute.limit takes priority over defaultLimitSize, and the
        // scene's own max limit below overrides both when it is positive.
        long limitSize = Long.parseLong(System.getProperty("filesize.minute.limit", String.valueOf(defaultLimitSize)));
        // 当前分钟
        String time = DateFormatUtils.format(new Date(), "yyyyMMddHHmm");
        // One key per tenant, scene, user and minute of the pattern above, so every new minute
        // starts a fresh total.
        String key = "limit:size:" + RequestContext.get().getTenantId() + ":" + checkKey + ":" + userId + ":" + time;

        CapacityScene scene = new CapacityScene("limitSize_" + checkKey,
                ResManager.loadKDString("上传容量", "FileReqLimitUtil_0", BOS_ATTACHMENT),
                limitSize,
                true, true, true);
        scene.setShowUnit("bytes");
        long maxLimit = scene.getMaxLimit();
        // e.g. a property of 100 MB with a scene maximum of 50 MB makes 50 MB the limit that
        // applies.
        if (maxLimit > 0 && maxLimit != limitSize) {
            limitSize = maxLimit;
        }
        // Interned strings give one lock object per key text, so the read, add and write on the
        // same total are serialized within this JVM only.
        synchronized (key.intern()) {
            log.info("命中key : " + key + " ， checkLimitReq-------当前文件大小为 : " + fileSize + " ," + "总容量 ： " + limitSize);
            if (redisCache.contains(key)) {
                // Example: 80 MB already counted this minute plus a 30 MB file gives 110 MB, which
                // is stored before the check runs, so the bytes of a rejected file also stay in
                // the total.
                fileSize += Long.parseLong((String) redisCache.get(key));
            }
            // Each write resets the expiry to 60 seconds.
            redisCache.put(key, String.valueOf(fileSize), 60);
            log.info("checkLimitReq-------此时间 ( " + time + " ) 剩余上传容量为 : " + (limitSize - fileSize));
            try {
                CapacityLimiter.limit(scene, fileSize, "exceeds the maximum capacity limit");
                return true;
            } catch (KDException e) {
                // Only an over-capacity error turns into false; any other limiter error propagates
                // to the caller.
                if (e.getErrorCode() == CapacityErrorCode.overCapacity) {
                    return false;
                }
                throw e;
            }
        }
    }

    /**
     * 写超过最大文件返回错误
     *
     * @param response
     * @param size
     * @param maxSize
     * @throws IOException
     */
    public static void writeOverMaxSize(HttpServletResponse response, long size, long maxSize) throws IOException {
        // A null file name selects the attachment message.
        writeOverMaxSize(response, null, size, maxSize);
    }

    /**
     * Single-file check that also writes the error response when the file is too large, returning
     * the same result.
     */
    public static boolean checkMaxSize(HttpServletResponse response, String fileName, long fileSize, long maxSize, boolean fromAttachment) throws IOException {
        boolean checkMaxSize = checkMaxSize(fileSize, maxSize, fromAttachment);
        if (!checkMaxSize) {
            // As in checkTotalFileSize, attachment uploads get the message without a file name.
            writeOverMaxSize(response, fromAttachment ? null : fileName, fileSize, maxSize);
        }
        return checkMaxSize;
    }

    public static boolean checkMaxSize(long fileSize, long maxSize, boolean fromAttachment) {
        // The scene key is uploadSingleSize_att for attachments and uploadSingleSize_img
        // otherwise; unlike the minute total, nothing is cached and only this file's size is
        // compared.
        String sceneKey = "upload" + "SingleSize" + "_"
                + (fromAttachment ? "att" : "img");
        CapacityScene scene = new CapacityScene(sceneKey,
                ResManager.loadKDString("上传文件大小", "FileReqLimitUtil_1", BOS_ATTACHMENT),
                maxSize,
                true, true, true);
        scene.setShowUnit("bytes");
        try {
            CapacityLimiter.limit(scene, fileSize, "exceeds the maximum capacity limit");
            return true;
        } catch (KDException e) {
            if (e.getErrorCode() == CapacityErrorCode.overCapacity) {
                return false;
            }
            throw e;
        }
    }

    /**
     * 写超过最大文件返回错误
     *
     * @param response
     * @param size
     * @param maxSize
     * @throws IOException
     */
    public static void writeOverMaxSize(HttpServletResponse response, String fileName, long size, long maxSize) throws IOException {
        Map<String, Object> result = new HashMap<>();
        // size、maxSize转换为MB
        BigDecimal sizeMB = new BigDecimal(size).divide(new BigDecimal(1048576), 2, BigDecimal.ROUND_HALF_DOWN);
        // The limit keeps up to two decimals without trailing zeros: 5242880 gives 5, and 1572864
        // (1.5 MB) gives 1.5.
        String maxSizeMB = new BigDecimal(maxSize).divide(new BigDecimal(1048576), 2, BigDecimal.ROUND_HALF_DOWN).stripTrailingZeros().toPlainString();
        String msg;
        // An empty name uses the attachment text with two arguments; otherwise the file name is
        // the first of three arguments.
        if (StringUtils.isEmpty(fileName)) {
            //MC上传限制
            msg = String.format(ResManager.loadKDString("附件大小（%1$sMB）超过最大值（%2$sMB）限制，可前往公共设置-系统参数-附件图片参数-附件上传限制-附件上传大小限制或MC参数修改设置值。", "AttachmentAction_5", BOS_ATTACHMENT), sizeMB, maxSizeMB);
        } else {
            //设计器上传限制
            msg = String.format(ResManager.loadKDString("%1$s大小(%2$sM)超过最大值(%3$sM)限制，可前往公共设置-系统参数-附件图片参数-图片限制-图片上传大小限制、 MC参数、设计器中图片字段的最大图片大小或上传控件的上传配置修改设置值。", "AttachmentAction_7", BOS_ATTACHMENT), fileName, sizeMB, maxSizeMB);
        }
        result.put(STATUS, ERROR);
        result.put(DESCRIPTION, msg);
        // The response body is a JSON object with status set to error and description set to the
        // message.
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 文件请求数限流
     *
     * @param checkKey 操作类型
     * @return true 达到限流 false 未达到限流
     */
    public static boolean checkReqCountLimit(String checkKey) {
        // Tenant and account are part of every key, so separate accounts keep separate counters.
        String keyExt = ":" + RequestContext.get().getTenantId() + ":" + RequestContext.get().getAccountId() + ":";
        String fieldKey;
        if ("uploadFile".equals(checkKey)) {
            fieldKey = "uploadlimitcontent";
        } else if ("download".equals(checkKey)) {
            fieldKey = "downloadlimitcontent";
        } else {
            return false;
        }

        // The setting is fetched on every call; its JSON maps period names to counts.
        Object setStr = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[]{fieldKey});
        String refKeys = LIMIT_COUNT_ALLKEY + fieldKey + keyExt;
        // 使用 synchronized 对整个代码块加锁
        synchronized (refKeys.intern()) {
            // 加锁后， 检查 redis 参数是否更新， 如果更新，则删除旧的参数
            String fieldRedisKey = fieldKey + keyExt;
            String oldSetStr = redisCache.get(fieldRedisKey);
            // When the cached copy is absent or differs, every counter registered for this setting
            // is deleted along with the registry, and the new setting is cached, so a changed
            // limit starts again from fresh counts.
            if (oldSetStr == null || !oldSetStr.equals(setStr)) {
                String redisKeyList = redisCache.get(refKeys);
                List<String> keyList = redisKeyList == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(redisKeyList, String.class);
                String[] needDelKeys = new String[keyList.size()];
                keyList.toArray(needDelKeys);

                // 删除旧的缓存， 不再需要考虑处于加锁中的旧代码，因为能进入旧代码意味着redis中的参数信息是一致的
                if (needDelKeys.length > 0) {
                    redisCache.remove(needDelKeys);
                }
                redisCache.remove(refKeys);
                redisCache.put(fieldRedisKey, String.valueOf(setStr));
            }

        }

        Map<String, String> setting = new HashMap<>();
        // A blank setting leaves the map empty, and the method then returns false, meaning no
        // limit applies.
        if (StringUtils.isNotBlank(setStr)) {
            setting = (Map<String, String>) SerializationUtils.fromJsonString(setStr.toString(), Map.class);
        }
        Long userId = RequestContext.get().getCurrUserId();
        for (Map.Entry<String, String> entry : setting.entrySet()) {
            String data;
            int timeoutSecond;
            // Each period picks a time-bucket text and a matching expiry, so the key changes when
            // the bucket rolls over.
            if ("secondlimit".equals(entry.getKey())) {
                //秒级别限制
                data = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
                timeoutSecond = 1;
            } else if ("minutelimit".equals(entry.getKey())) {
                data = DateFormatUtils.format(new Date(), "yyyyMMddHHmm");
                timeoutSecond = 60;
            } else if ("hourlimit".equals(entry.getKey())) {
                data = DateFormatUtils.format(new Date(), "yyyyMMddHH");
                timeoutSecond = 3600;
            } else if ("daylimit".equals(entry.getKey())) {
                timeoutSecond = 86400;
                data = DateFormatUtils.format(new Date(), "yyyyMMdd");
            } else {
                // An unrecognized period key ends the whole check with false, without looking at
                // the remaining entries.
                return false;
            }
            Long limitCount = 0L;
            if (StringUtils.isNotBlank(entry.getValue())) {
                limitCount = Long.parseLong(entry.getValue());
            }
            // A zero or blank count turns that period off.
            if (limitCount == 0L) {
                continue;
            }
            log.info("checkReqCountLimit-------limitCount次数为 : " + limitCount);
            String key = "limit:count" + keyExt + checkKey + ":" + userId + ":" + data + ":";

            synchronized (key.intern()) {
                // An existing counter is decremented. Since it was created at limitCount minus
                // one, a minute limit of 3 stores 2, 1 and 0, and the fourth request reads -1 and
                // is limited.
                if (redisCache.contains(key)) {
                    // 加锁后再次检查缓存
                    long remainCount = redisCache.decr(key);
                    log.info("命中key : " + key + " ， userId : " + userId + ", " + data + "内剩余请求次数为  " + remainCount);

                    if (remainCount < 0) {
                        log.info("userId : " + userId + ", " + data + "内剩余请求次数小于0，请稍后再试");
                        return true;
                    }
                } else {
                    // First request in the bucket: store limitCount minus one with the period's
                    // expiry, and add the key to the registry so that a setting change can clear
                    // it.
                    redisCache.put(key, String.valueOf(limitCount - 1L), timeoutSecond);
                    // The registry is shared by every user of the tenant and account: its update
                    // takes the registry's lock, so that concurrent first requests keep all keys.
                    synchronized (refKeys.intern()) {
                        String redisKeyList = redisCache.get(refKeys);
                        List<String> keyList = redisKeyList == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(redisKeyList, String.class);
                        keyList.add(key);
                        redisCache.put(refKeys, SerializationUtils.toJsonString(keyList));
                    }
                    log.info("userId : " + userId + ", 第一次请求，" + data + "内剩余请求次数为  " + (String) redisCache.get(key));
                }
            }

        }
        // Every enabled period still has requests left.
        return false;
    }
}
