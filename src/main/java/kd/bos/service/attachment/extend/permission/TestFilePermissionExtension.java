/*
 * Example permission extension that lets a request through unless it carries a sourceUID
 * parameter; in that case it looks up the user and refuses with a message naming that user and
 * uid.
 */
package kd.bos.service.attachment.extend.permission;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description 附件权限的扩展的测试实现
 */
@Deprecated
public class TestFilePermissionExtension implements IFilePermissionExtension {

    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public void dealPermissionParam(List<FilePermissionParam> filePermissionParamList) {

    }

    @Override
    public PermissionResult checkPermission(FilePermissionParam filePermissionParam) {
        HttpServletRequest httpServletRequest = filePermissionParam.getHttpServletRequest();
        String sourceUID = httpServletRequest.getParameter("sourceUID");
        if (StringUtils.isBlank(sourceUID)) {
            return PermissionResult.pass();
        }
        // 可以通过各种各样的查询，来实现特殊的权限验证需求；
        List<Map<String, Object>> list = UserServiceHelper.get(Collections.singletonList(Long.parseLong(sourceUID)));
        Object name = list.get(0).get("name");
        // Every request that carries a sourceUID is refused.
        return PermissionResult.refuse(String.format(ResManager.loadKDString("测试附件验权扩展，预览人：%1$s，uid=%2$s", "TestFilePermissionExtension_0",BOS_ATTACHMENT),name,sourceUID));
    }
}
