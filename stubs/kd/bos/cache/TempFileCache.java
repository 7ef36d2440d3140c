// Stand-in for the platform's temp-file cache: keeps bytes for a while and addresses them by URL,
// with the file info (uid, name, size) in cache region FILEINFO for as long.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.url.UrlService;

public class TempFileCache {
    private static final String CONFIG_KEY = "tempfile";
    private final Map<String, byte[]> bytes = new ConcurrentHashMap<>();
    private final Map<String, Long> expireAt = new ConcurrentHashMap<>();

    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            bytes.put(id, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> info = new HashMap<>();
        info.put("uid", id);
        info.put("name", fileName);
        info.put("size", bytes.get(id).length);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO")
                .put("FileInfo:" + id, JSON.toJSONString(info), timeoutSeconds);
        expireAt.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    // Takes the URL saveAsFullUrl answered (or the bare id); null when absent or expired.
    public InputStream getInputStream(String url) {
        String id = url == null ? "" : url;
        int q = id.indexOf('?');
        if (q >= 0) {
            for (String pair : id.substring(q + 1).split("&")) {
                if (pair.startsWith("id=")) {
                    id = pair.substring(3);
                }
            }
        }
        Long until = expireAt.get(id);
        if (until == null || until <= System.currentTimeMillis()) {
            bytes.remove(id);
            expireAt.remove(id);
            return null;
        }
        return new ByteArrayInputStream(bytes.get(id));
    }
}
