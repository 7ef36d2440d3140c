// Stand-in for the platform's resource (translation) manager: answers the default text.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    private ResManager() {
    }

    /**
     * Unlike the platform, this stub looks up no translation by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
