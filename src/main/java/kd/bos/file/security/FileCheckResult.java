/*
 * Holds the outcome of a file check: a pass flag (checkReuslt), a message for the user and the
 * rejected file name. The static factories build fixed outcomes. pass, refuse and forbidTypeRefuse
 * set all three fields and use "" for any part they do not carry. The other refusals load a
 * message through ResManager by key, in places fill it with file names, and call the two-argument
 * constructor. Objects stay mutable through their setters.
 */
package kd.bos.file.security;

import kd.bos.dataentity.resource.ResManager;

public class FileCheckResult {

	/**
	 * 校验是否通过
	 */
	private boolean checkReuslt;

	/**
	 * 错误说明
	 */
	private String errorMsg;

	/**
	 * 真实的文件名
	 */
	private String realFileName;

	/**
	 * realFileName stays null here, so every factory that uses this constructor returns null from
	 * getRealFileName instead of "".
	 */
	public FileCheckResult(boolean checkReuslt, String errorMsg) {
		super();
		this.checkReuslt = checkReuslt;
		this.errorMsg = errorMsg;
	}

	public FileCheckResult(boolean checkReuslt, String errorMsg, String realFileName) {
		super();
		this.checkReuslt = checkReuslt;
		this.errorMsg = errorMsg;
		this.realFileName = realFileName;
	}

	public static FileCheckResult pass() {
		// Message and name are both "", not null, so a passing result can be read without null
		// checks.
		return new FileCheckResult(true, "", "");
	}

	/**
	 * 文件不符合要求
	 * 
	 * @param errMsg
	 * @return
	 */
	public static FileCheckResult refuse(String errMsg) {
		return new FileCheckResult(false, errMsg, "");
	}

	/**
	 * 文件类型被禁止，只记录真实的文件名，不带错误说明
	 * 
	 * @param realFileName
	 * @return
	 */
	public static FileCheckResult forbidTypeRefuse(String realFileName) {
		// The message is always "" here; the result carries only the rejected file name.
		return new FileCheckResult(false, "", realFileName);
	}

	/**
	 * 文件中存在恶意信息，安全校验不通过。
	 * 
	 * @return
	 */
	public static FileCheckResult commonRefuse() {
		String errMsg = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0",
				"bos-attachment");
		// Built with the two-argument constructor, so realFileName is null.
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * 上传失败，无法处理该文件。
	 * 
	 * @return
	 */
	public static FileCheckResult diskRefuse() {
		String errMsg = ResManager.loadKDString("上传失败，无法处理该文件。", "FileChecker_7", "bos-attachment");
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * “%s”文件内容为空，不允许上传。
	 * 
	 * @return
	 */
	public static FileCheckResult zipEmptyFileRefuse(String zipSubFileName) {
		String errMsg = ResManager.loadKDString("“%s”文件内容为空，不允许上传。", "FileChecker_5", "bos-attachment");
		// String.format replaces the single %s with the entry name, e.g. "a.txt"; if the loaded
		// text has no placeholder, the extra argument is ignored.
		errMsg = String.format(errMsg, zipSubFileName);
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * “%1$s”压缩包内的“%2$s”文件在系统配置的黑名单范围内，不支持上传。
	 * 
	 * @param zipFileName
	 * @param forbidFileName
	 * @return
	 */
	public static FileCheckResult zipSubFileRefuse(String zipFileName, String forbidFileName) {
		String errMsg = ResManager.loadKDString("“%1$s”压缩包内的“%2$s”文件在系统配置的黑名单范围内，不支持上传。",
				"FileChecker_3", "bos-attachment");
		// Positional specifiers bind %1$s to zipFileName and %2$s to forbidFileName, so the loaded
		// text can put them in either order without swapping the arguments.
		errMsg = String.format(errMsg, zipFileName, forbidFileName);
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * 上传失败，压缩包的压缩比例不能超过100。
	 * 
	 * @return
	 */
	public static FileCheckResult boomZipFileRefuse() {
		String errMsg = ResManager.loadKDString("上传失败，压缩包的压缩比例不能超过100。", "FileChecker_1",
				"bos-attachment");
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * 上传失败，当前文件已损坏，系统无法进行安全校验。 如确认当前文件无安全问题，
	 * 请前往系统参数-自定义参数，添加SVC_FILE_PASSWITHERROR参数，并设置参数值为true后重新上传该文件。
	 * 
	 * @return
	 */
	public static FileCheckResult fileBrokenRefuse() {
		String errMsg = ResManager.loadKDString(
				"上传失败，当前文件已损坏，系统无法进行安全校验。如确认当前文件无安全问题，请前往系统参数-自定义参数，添加SVC_FILE_PASSWITHERROR参数，并设置参数值为true后重新上传该文件。",
				"FileChecker_6", "bos-attachment");
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * @return the checkReuslt
	 */
	public boolean isCheckReuslt() {
		return checkReuslt;
	}

	/**
	 * @param checkReuslt
	 *            the checkReuslt to set
	 */
	public void setCheckReuslt(boolean checkReuslt) {
		this.checkReuslt = checkReuslt;
	}

	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * @param errorMsg
	 *            the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getRealFileName() {
		return realFileName;
	}

	public void setRealFileName(String realFileName) {
		this.realFileName = realFileName;
	}

}
