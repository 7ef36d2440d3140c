// Stand-in for the platform's attachment panel: its files are kept as JSON in the page cache under "TampAttCache" + page id.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;

public class AttachmentPanel extends Control {
    public static final String CACHE_KEY = "TampAttCache";

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        listen(BeforeAttachmentUploadEvent.class, listener);
    }

    public void setAllowMobUpload(boolean allowMobUpload) {
        update("allowMobUpload", allowMobUpload);
    }

    public List<Map<String, Object>> getAttachmentData() {
        String json = view.getPageCache().get(CACHE_KEY + view.getPageId());
        return json == null ? new ArrayList<>() : JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
        });
    }
}
