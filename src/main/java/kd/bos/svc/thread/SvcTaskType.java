package kd.bos.svc.thread;

/**
 * 后台任务类型
 */
public enum SvcTaskType {
	/**
	 * 附件的通用后台任务（如计算文件摘要）
	 */
	ATTACHMENT_COMMON_TASK
}
