// Stand-in for the platform's session manager: finds the open views by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void setRequestThread(boolean requestThread) {
        // one in-memory session serves every thread
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }
}
