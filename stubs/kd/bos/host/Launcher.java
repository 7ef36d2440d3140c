// Stand-in for the platform's host: the launcher. It signs in user 1001 "admin", starts the web side
// (HttpHost) and reads typed commands from standard input, printing what the current form shows.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.EncreptSessionUtils;

public class Launcher {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    /** Who works on each page: the signed-in user, or the phone that opened a mobile URL. */
    private static final Map<String, RequestContext> USERS = new HashMap<>();
    private static RequestContext user;
    private static FormView current;

    public static void main(String[] args) throws Exception {
        user = RequestContext.getOrCreate();
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bos_user");
        admin.set("id", 1001L);
        admin.set("name", "admin");
        admin.set("number", "admin");
        admin.set("username", "admin");
        admin.set("phone", System.getProperty("host.phone", "13800000000"));
        SaveServiceHelper.save(new DynamicObject[] { admin });
        for (String bill : new String[] { "bos_attachment_demo", "bos_attachment_demo2" }) {
            PermissionServiceHelper.grant(1001L, bill, "2NJ5SR4NUEJ="); // upload, as an administrator grants it
        }
        HttpHost.start(Integer.getInteger("host.port", 0));
        System.out.println("web host: " + HttpHost.baseUrl());
        System.out.println("commands: open <formId> [k=v ...], mobile <url>, set <key> <value>, click <key> [row], answer yes|no,"
                + " select <pk ...>, op <key>, qrcode <key>, upload <key> <file ...>, remove <key> <name>, return <json>, save, close,"
                + " views, use <pageId>, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = prompt(in); line != null && !line.trim().equals("quit"); line = prompt(in)) {
            if (System.console() == null) { // piped in: echo the command so the transcript reads as a session
                System.out.println("> " + line);
            }
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            RequestContext who = current == null ? user : USERS.getOrDefault(current.getPageId(), user);
            RequestContext.set(who);
            try {
                run(w, line.trim());
            } catch (Exception | LinkageError e) {
                System.out.println("error: " + e);
                e.printStackTrace();
            }
            FormView before = current;
            track(who);
            if (before != null && before != current && before.getParentView() == null
                    && SessionManager.getCurrent().getView(before.getPageId()) == null) {
                System.out.println(before.render()); // a closed form without parent: what it showed last
            }
            System.out.println(current == null ? "(no form open)" : current.render());
        }
        System.exit(0);
    }

    private static String prompt(BufferedReader in) throws IOException {
        if (System.console() != null) {
            System.out.print("> ");
        }
        return in.readLine();
    }

    private static void run(String[] w, String line) throws IOException {
        String rest = w.length > 1 ? line.substring(line.indexOf(w[1], w[0].length())) : "";
        switch (w[0]) {
            case "open":
                Map<String, Object> params = new HashMap<>();
                for (int i = 2; i < w.length; i++) {
                    params.put(w[i].substring(0, w[i].indexOf('=')), value(w[i].substring(w[i].indexOf('=') + 1)));
                }
                open(w[1], params);
                return;
            case "mobile":
                mobile(URI.create(w[1]).getRawQuery());
                return;
            case "views":
                VIEWS.values().forEach(v -> System.out.println((v == current ? "* " : "  ") + v.getPageId() + " "
                        + v.getFormShowParameter().getFormId()));
                return;
            case "use":
                current = VIEWS.getOrDefault(w[1], current);
                return;
            default:
        }
        if (current == null) {
            throw new IllegalStateException("no form open");
        }
        switch (w[0]) {
            case "set":
                String text = rest.substring(w[1].length()).trim();
                current.getModel().setValue(w[1], current.getModel().getValue(w[1]) instanceof String ? text : value(text));
                break;
            case "click":
                current.click(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                break;
            case "answer":
                current.answer(w[1].equalsIgnoreCase("yes") ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "select":
                ((BillList) current.getControl("billlistap")).select(Arrays.stream(w).skip(1).map(Launcher::value).toArray());
                break;
            case "qrcode":
                current.mobileUpload(w[1]);
                break;
            case "op":
                current.invokeOperation(w[1]);
                break;
            case "upload":
                upload(w[1], Arrays.copyOfRange(w, 2, w.length));
                break;
            case "remove":
                remove(w[1], rest.substring(w[1].length()).trim());
                break;
            case "return":
                current.returnDataToParent(JSON.parse(rest));
                current.close();
                break;
            case "save":
                save();
                break;
            case "close":
                current.close();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** A typed value: JSON when it reads as JSON (numbers, true/false, [..], {..}), else the text. A text field keeps text. */
    private static Object value(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static void open(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        current = FormView.open(p);
    }

    /** As a phone after scanning the QR code: the kdtoken signs it in, the link opens its form. */
    private static void mobile(String query) throws IOException {
        Map<String, Object> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        RequestContext phone = EncreptSessionUtils.resolveToken((String) params.remove("kdtoken"));
        Object identification = params.get("identification");
        if (phone == null || identification != null && !CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(LoginServiceHelper.IDENTIFICATION_REGION).contains("identification=" + identification)) {
            throw new IllegalArgumentException("the link is invalid or has expired");
        }
        RequestContext.set(phone);
        open((String) params.remove("form"), params);
        USERS.put(current.getPageId(), phone);
    }

    private static void upload(String key, String[] paths) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        Map<String, File> local = new HashMap<>();
        List<Map<String, Object>> files = new ArrayList<>();
        for (String path : paths) {
            File f = new File(path);
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("uid", UUID.randomUUID().toString().replace("-", ""));
            file.put("name", f.getName());
            file.put("size", f.length());
            file.put("type", f.getName().substring(f.getName().lastIndexOf('.') + 1));
            file.put("lastModified", f.lastModified());
            local.put((String) file.get("uid"), f);
            files.add(file);
        }
        current.upload(key, files, file -> {
            File f = local.get(file.get("uid"));
            String path = String.join("/", "", RequestContext.get().getTenantId(), current.getFormShowParameter().getFormId(),
                    (String) file.get("uid"), f.getName());
            try (InputStream in = new FileInputStream(f)) {
                file.put("url", fs.upload(new FileItem(f.getName(), path, in)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static void remove(String key, String name) {
        Control c = current.getControl(key);
        c.fire(new BeforeAttachmentRemoveEvent(c));
        if (c instanceof AttachmentPanel) {
            List<Map<String, Object>> data = ((AttachmentPanel) c).getAttachmentData();
            // a removed panel file is deleted through the attachment file service (its backup stays recoverable)
            data.stream().filter(f -> name.equals(f.get("name")) && f.get("url") != null)
                    .forEach(f -> FileServiceFactory.getAttachmentFileService().delete((String) f.get("url")));
            data.removeIf(f -> name.equals(f.get("name")));
            current.getPageCache().put(AttachmentPanel.CACHE_KEY + current.getPageId(), JSON.toJSONString(data));
        } else {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) current.getModel().getValue(key)) {
                DynamicObject att = r.getDynamicObject("fbasedataid");
                if (att == null || !name.equals(String.valueOf(att.get("name")))) {
                    ids.add(r.get("fbasedataid_id"));
                }
            }
            current.getModel().setValue(key, ids);
        }
    }

    /** Saves a parameter form (FormView.saveParameters). */
    private static void save() throws IOException {
        // the form's save button runs "donothing"; unless cancelled its values become the public parameters
        if (current.saveParameters()) {
            current.showSuccessNotification("saved " + current.getFormShowParameter().getFormId());
        }
    }

    /** Follows the forms the plug-ins opened (the newest becomes current) and drops the closed ones. */
    private static void track(RequestContext who) {
        if (current != null && !VIEWS.containsKey(current.getPageId())) {
            VIEWS.put(current.getPageId(), current);
        }
        for (FormView v : new ArrayList<>(VIEWS.values())) {
            for (FormView child : v.getShownForms()) {
                if (!VIEWS.containsKey(child.getPageId()) && SessionManager.getCurrent().getView(child.getPageId()) != null) {
                    VIEWS.put(child.getPageId(), child);
                    USERS.putIfAbsent(child.getPageId(), USERS.getOrDefault(v.getPageId(), who));
                    current = child;
                }
            }
        }
        VIEWS.values().removeIf(v -> SessionManager.getCurrent().getView(v.getPageId()) == null);
        if (current != null && !VIEWS.containsKey(current.getPageId())) {
            FormView parent = (FormView) current.getParentView();
            current = parent != null ? parent : VIEWS.values().stream().reduce((a, b) -> b).orElse(null);
        }
    }
}
