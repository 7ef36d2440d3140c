/*
 * Reads classpath properties files as UTF-8 and keeps each parsed Properties in a concurrent map
 * by file name; computeIfAbsent makes each name load once even under concurrent calls.
 */
package kd.bos.svc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 读取类路径下的properties文件
 */
public class PropertiesUtil {

	private static final Log log = LogFactory.getLog(PropertiesUtil.class);

	private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

	/**
	 * @param file 类路径下的文件，可省略".properties"后缀，如"resources/hard-code-url"
	 */
	public static String getProperty(String file, String key) {
		// Normalizing the suffix makes "a" and "a.properties" share one cache entry.
		String name = file.endsWith(".properties") ? file : file + ".properties";
		return CACHE.computeIfAbsent(name, PropertiesUtil::load).getProperty(key);
	}

	private static Properties load(String name) {
		Properties properties = new Properties();
		try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(name)) {
			// A missing or unreadable file is logged and cached as empty Properties, so later
			// lookups return null and the load is never retried.
			if (in == null) {
				log.warn("properties file not found: " + name);
			} else {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			log.error("load properties file error: " + name, e);
		}
		return properties;
	}
}
