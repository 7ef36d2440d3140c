package kd.bos.svc.attachment.wps.v3.dto;

/**
 * @Description 外部应用返回数据 method类型定义
 */
public class WpsCallTypeConstant {
    /**
     * 获取文件基本信息
     */
    public static final String CALL_FILE_INFO = "1";
    /**
     * 查询用户对文件的权限信息
     */
    public static final String CALL_PERMISSION = "2";
    /**
     * 获取文件的下载地址
     */
    public static final String CALL_URL = "3";
    /**
     * 获取文件的上传地址
     */
    public static final String CALL_UPLOAD = "4";
    /**
     * 获取指定文件关联的用户信息，用于协作编辑
     */
    public static final String CALL_USERS = "5";
    /**
     * 批注水印
     */
    public static final String CALL_WATERMARK = "6";
    /**
     * 分块上传前的准备信息
     */
    public static final String CALL_UPLOAD_PREPARE = "7";
    /**
     * 获取分块上传的地址
     */
    public static final String CALL_UPLOAD_ADDRESS = "8";
    /**
     * 通知业务系统分块上传完成
     */
    public static final String CALL_UPLOAD_COMPLETE = "9";
}
