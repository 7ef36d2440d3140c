/*
 * Checks how FilePermissionExtensionFactory picks the preview permission extension. The
 * attpermissionimpldetail value saved on bos_filesecurityparam is used first. The system property
 * counts only while that form has nothing saved, and otherwise the default, which passes every
 * request, is used. A class that cannot be created raises KDException. setUp clears the property,
 * saves empty form values and saves user 2001, whose name the test extension puts in its refusal.
 */
package kd.bos.service.attachment.extend.permission;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.*;

import javax.servlet.http.HttpServletRequest;

import org.junit.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** J29: the preview permission extension. */
public class FilePermissionExtensionFactoryTest {

    private static final String KEY = "file.permission.ext.impl.classname";
    private static final String TEST_IMPL = TestFilePermissionExtension.class.getName();

    @Before
    public void setUp() {
        System.clearProperty(KEY);
        SystemParamServiceHelper.savePublicParameter("bos_filesecurityparam", new HashMap<>());
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 2001L);
        user.set("name", "张三");
        SaveServiceHelper.save(new DynamicObject[] { user });
    }

    @After
    public void tearDown() {
        System.clearProperty(KEY);
    }

    /**
     * The proxy request answers only getParameter, from the map, and every other method returns
     * null. So the param sees only sourceUID, and only when it is given.
     */
    private static FilePermissionParam request(String sourceUID) {
        Map<String, String> params = new HashMap<>();
        if (sourceUID != null) {
            params.put("sourceUID", sourceUID);
        }
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> "getParameter".equals(m.getName()) ? params.get(a[0]) : null);
        return new FilePermissionParam(req);
    }

    /**
     * Saves only the detail field as the form's whole value map.
     */
    private static void saveImpl(String className) {
        Map<String, Object> values = new HashMap<>();
        values.put("attpermissionimpldetail", className);
        SystemParamServiceHelper.savePublicParameter("bos_filesecurityparam", values);
    }

    @Test
    public void configuredExtensionRefusesSourceUidPreview() {
        saveImpl(TEST_IMPL);
        IFilePermissionExtension ext = FilePermissionExtensionFactory.getFilePermissionExtension();
        // The test extension refuses when sourceUID is present, naming the user and the uid, and
        // passes when it is absent.
        PermissionResult refused = ext.checkPermission(request("2001"));
        assertFalse(refused.isPass());
        assertEquals("测试附件验权扩展，预览人：张三，uid=2001", refused.getMsg());
        assertTrue(ext.checkPermission(request(null)).isPass());
    }

    @Test
    public void sourceOfClassNameAndDefaults() {
        // nothing configured: the default, which passes everything
        IFilePermissionExtension ext = FilePermissionExtensionFactory.getFilePermissionExtension();
        assertTrue(ext instanceof FilePermissionExtensionFactory.DefaultFilePermissionExtension);
        assertTrue(ext.checkPermission(request("2001")).isPass());
        // the system property counts while the security form has nothing saved
        System.setProperty(KEY, TEST_IMPL);
        assertTrue(FilePermissionExtensionFactory.getFilePermissionExtension() instanceof TestFilePermissionExtension);
        // once the form has values, its field wins over the property
        Map<String, Object> other = new HashMap<>();
        other.put("attpermissionimpl", "1");
        SystemParamServiceHelper.savePublicParameter("bos_filesecurityparam", other);
        assertTrue(FilePermissionExtensionFactory.getFilePermissionExtension() instanceof FilePermissionExtensionFactory.DefaultFilePermissionExtension);
        // a class that cannot be made is an error, not the default that passes everything
        saveImpl("kd.bos.NoSuchExtension");
        try {
            FilePermissionExtensionFactory.getFilePermissionExtension();
            fail();
        } catch (KDException e) {
            assertEquals("文件验权扩展类“kd.bos.NoSuchExtension”初始化失败。", e.getMessage());
        }
    }
}
