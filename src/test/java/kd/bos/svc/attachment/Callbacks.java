/*
 * Provides the shared setup and HTTP helpers for the attachment callback tests. The one-time class
 * setup starts the host on a free port with a temporary file-server root, snapshots the file
 * service configuration, saves user 1001 named admin, and uploads DOC, keeping its stored path in
 * path. Before each test, reset clears the request context and saves the snapshot back, and the
 * message outbox is emptied. The call helpers return "status body" strings, which json checks and
 * parses, and guest supplies the kdtoken pair that callback URLs carry.
 */
package kd.bos.svc.attachment;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.host.HttpHost;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Fixture of the WPS / OnlyOffice callback tests: the host, a stored a.docx, and HTTP calls as the document servers make them. */
public abstract class Callbacks {
    /**
     * Content of the uploaded a.docx; tests compare download answers with "docx bytes" and file
     * sizes with its length.
     */
    public static final byte[] DOC = "docx bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Stored path returned when a.docx is uploaded; set once per test class and read by every
     * subclass.
     */
    public static String path;
    /**
     * Configuration as it was before any test changed it; reset saves it back so that configure
     * calls in one test do not reach the next.
     */
    private static Map<String, Object> config;
    /**
     * Loggers that logs has raised to ALL; the logging manager holds loggers only weakly, so
     * keeping them here keeps their level and handler.
     */
    private static final List<Logger> LOGGERS = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Set before the host starts, so the file service stores under a fresh temporary directory
        // for each run.
        System.setProperty("fileserver.root", Files.createTempDirectory("wps").toString());
        // Port 0 takes any free port; baseUrl gives the resulting address.
        HttpHost.start(0);
        // Loaded before reset, because reset saves this map back.
        config = SystemParamServiceHelper.ParameterReader.load(ParamUtil.FORM_ID);
        // Runs here so that row and upload below have a signed-in request context.
        reset();
        // The user that the user/info and v3 users callbacks find by id 1001.
        row("bos_user", "id", 1001L, "name", "admin");
        path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.docx", "/t1/a1/wps/a.docx", new ByteArrayInputStream(DOC)));
    }

    @AfterClass
    public static void stop() {
        HttpHost.stop();
        System.clearProperty("fileserver.root");
    }

    @Before
    public void setUp() {
        reset();
        MsgSendFactory.OUTBOX.clear();
    }

    /** The signed-in user and the host's file service configuration again. */
    public static void reset() {
        // Cleared first, so getOrCreate builds a new context instead of returning the previous
        // test's.
        RequestContext.set(null);
        RequestContext.getOrCreate();
        SystemParamServiceHelper.savePublicParameter(ParamUtil.FORM_ID, config);
    }

    /** Sets file service configuration values: key, value, ... */
    public static void configure(Object... kv) {
        // Loads the current values and overwrites only the given keys; kv must alternate String
        // keys and values, and an odd count fails on kv[i + 1].
        Map<String, Object> c = SystemParamServiceHelper.ParameterReader.load(ParamUtil.FORM_ID);
        for (int i = 0; i < kv.length; i += 2) {
            c.put((String) kv[i], kv[i + 1]);
        }
        SystemParamServiceHelper.savePublicParameter(ParamUtil.FORM_ID, c);
    }

    /** "kdtoken=..." of a guest session of the current user, as the document servers receive it. */
    public static String guest() {
        // substring(1) drops the separator that comes before the pair, so callers can join it with
        // either ? or &.
        return AttachmentUrlUtil.appendFileUrlSecureGuestParam("").substring(1);
    }

    /** "status body" of a call; a path starting with / is under the host. */
    public static String call(String method, String url, String type, byte[] body, String... headers) throws Exception {
        // A full URL, such as a download_url taken from an answer, is used as given.
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? HttpHost.baseUrl() + url : url).openConnection();
        c.setRequestMethod(method);
        // headers alternate name and value, like kv in configure.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Only requests with a body set doOutput and a Content-Type; a GET sends neither.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        // For codes of 400 and above getInputStream throws, so the error stream is read; it can be
        // null, giving for example "500 ".
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // Example: a 200 with body {"a":1} gives "200 {"a":1}", and an empty 200 gives "200 ".
        return code + " " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    public static String get(String url, String... headers) throws Exception {
        return call("GET", url, null, null, headers);
    }

    public static String post(String url, String json, String... headers) throws Exception {
        return call("POST", url, "application/json", json.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** A multipart upload of one file, as WPS saves an edited document. */
    public static String upload(String url, String name, String content, String... headers) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // One part named file, with the given filename and content, closed by --b0--; b0 must
        // match the boundary in the Content-Type passed to call.
        o.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--b0--\r\n").getBytes(StandardCharsets.UTF_8));
        return call("POST", url, "multipart/form-data; boundary=b0", o.toByteArray(), headers);
    }

    /** The JSON body of a 200 answer. */
    public static JSONObject json(String answer) {
        // Any other status fails the test, with the whole "status body" string as the message.
        if (!answer.startsWith("200 ")) {
            throw new AssertionError(answer);
        }
        // Skips the four characters of "200 ".
        return JSON.parseObject(answer.substring(4));
    }

    /** Messages the class logs from now on (all levels). */
    public static List<String> logs(Class<?> type) {
        // Synchronized because the host may log from its request threads while the test reads the
        // list.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        Logger logger = Logger.getLogger(type.getName());
        LOGGERS.add(logger);
        // ALL lets fine and debug records reach the handler as well.
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                messages.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return messages;
    }

    /** Saves a row of the entity: field, value, ... */
    public static void row(String entity, Object... kv) {
        // kv alternates field names and values as in configure; each call saves one row.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
    }
}
