/*
 * Gates mobile attachment upload behind an SMS code sent to the signed-in user. When the form is
 * created, it checks that the QR-code session matches the current global session, updates the QR
 * status and stores the user's phone number in the page cache. The send button creates a random
 * code, keeps it in a distributed cache under a page-specific key for 60, texts it to the user and
 * starts a 60 countdown that re-enables sending when it ends. The submit button compares the typed
 * code with the cached one. On a match it deletes the code and replaces the page with the upload
 * form, passing the original custom parameters on.
 */
package kd.bos.form.plugin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.web.actions.utils.FileClientUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.collections4.MapUtils;

public class MobileUploadAuthPlugin extends AbstractFormPlugin implements CountDownListener {
    /**
     * 发送短信按钮
     **/
    private static final String BUTTON_SEND = "sendsms";
    /**
     * 提交
     */
    private static final String BUTTON_SUBMIT = "submit";


    /**
     * 手机号码输入框
     **/
    private static final String FIELD_INPUT_PHONE_NUMBE = "phonenumbertxt";
    /**
     * 验证码输入框
     **/
    private static final String TEXT_AUTH_CODE_BY_USER = "authcodebyuser";
    /**
     * 倒计时控件
     **/
    private static final String CONTROL_COUNT_DOWN_AP = "countdownap";
    /**
     * 多语言资源所属项目
     **/
    private static final String BOS_ATTACHMENT = "bos-attachment";

    /**
     * Opened after a correct code, replacing the home page rather than opening as a child form.
     */
    private static final String FORM_ID_UPLOAD = "bos_mobile_upload";
    /**
     * 唯一标识二维码页面的id
     **/
    private static final String REQUEST_PARAM_QR_PAGE_ID = "qrPageId";

    /**
     * cache里面 phoneNumber的key
     **/
    private static final String CACHE_KEY_PHONE_NUMBER = "cache_key_phone_number";

    /**
     * redis缓存
     **/
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
            new DistributeCacheHAPolicy(true, true));

    private static final Log log = LogFactory.getLog(MobileUploadAuthPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        // Both buttons are handled by click, which branches on the control key.
        this.addClickListeners(new String[]{MobileUploadAuthPlugin.BUTTON_SEND});
        this.addClickListeners(new String[]{MobileUploadAuthPlugin.BUTTON_SUBMIT});
        // Registering here is what lets onCountDownEnd run and re-enable the send button.
        CountDown countdown = this.getView().getControl(MobileUploadAuthPlugin.CONTROL_COUNT_DOWN_AP);
        countdown.addCountDownListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter curFormShowParameter = this.getView().getFormShowParameter();
        // The checkId custom parameter must equal the current global session id. Otherwise the QR
        // code is treated as expired or already used, the controls are locked and no phone number
        // is loaded.
        if (!StringUtils.equals(RequestContext.get().getGlobalSessionId(), (CharSequence) curFormShowParameter.getCustomParam("checkId"))) {
            this.showTipsAndLockControl(ResManager.loadKDString("二维码已失效或已被使用，请重新生成二维码！", "MobileUploadPlugin_4", BOS_ATTACHMENT, new Object[0]));
            return;
        }
        // Stays hidden until a code is sent; the send branch shows it again.
        this.getView().setVisible(false, new String[]{MobileUploadAuthPlugin.CONTROL_COUNT_DOWN_AP});
        // Reached only after the session check passes.
        FileClientUtil.updateQRStatus(this.getView(), (String) curFormShowParameter.getCustomParam(REQUEST_PARAM_QR_PAGE_ID));
        // 获取当前用户手机号
        log.info("curUserId:" + RequestContext.get().getCurrUserId());
        // An empty result leaves both the phone field and the page cache unset, so a later send
        // reports a missing phone number.
        Map<Object, DynamicObject> userDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
        if (MapUtils.isEmpty(userDynamicObjectMap)) {
            return;
        }
        for (Map.Entry<Object, DynamicObject> entry : userDynamicObjectMap.entrySet()) {
            DynamicObject userDynamicObject = entry.getValue();
            String phoneNumber = userDynamicObject.getString("phone");
            // A blank phone returns before caching anything, so the send button will refuse later.
            if (StringUtils.isBlank(phoneNumber)) {
                this.getView().showConfirm(ResManager.loadKDString("查询不到当前用户的手机号。", "MobileUploadAuthPlugin_2", BOS_ATTACHMENT, new Object[0]),
                        MessageBoxOptions.None);
                return;
            }
            this.getView().getPageCache().put(MobileUploadAuthPlugin.CACHE_KEY_PHONE_NUMBER, phoneNumber);
            this.getView().getModel().setValue(MobileUploadAuthPlugin.FIELD_INPUT_PHONE_NUMBE, phoneNumber);
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        // Built from the page id, so each open page has its own code, and a second send on the
        // same page overwrites the first.
        String authCodeKey = AttachmentConstant.REDIS_KEY_AUTH_CODE + this.getView().getPageId();
        if (StringUtils.equals(controlKey, MobileUploadAuthPlugin.BUTTON_SEND)) {
            String phoneNumber = this.getView().getPageCache().get(MobileUploadAuthPlugin.CACHE_KEY_PHONE_NUMBER);
            if (StringUtils.isBlank(phoneNumber)) {
                this.getView().showConfirm(ResManager.loadKDString("发送失败，查询不到当前用户的手机号。", "MobileUploadAuthPlugin_11", BOS_ATTACHMENT, new Object[0]),
                        MessageBoxOptions.None);
                return;
            }
            // Disabled before sending so repeated clicks cannot issue several codes;
            // onCountDownEnd, or a send with no result, enables it again.
            this.getView().setEnable(false, new String[]{MobileUploadAuthPlugin.BUTTON_SEND});
            // nextInt(1000000) gives 0 to 999999 with no zero padding. For example, a draw of 4821
            // is stored and texted as "4821", and the user must type exactly that string.
            String authCode = String.valueOf(new SecureRandom().nextInt(1000000));
            // The 60 matches the countdown duration set below, so the button becomes usable again
            // at about the time the code expires.
            redisCache.put(authCodeKey, authCode, 60);
            // 发送短信
            Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(this.getMessageInfos(authCode));
            // A null result enables the send button again and returns before the countdown
            // starts.
            if (result == null) {
                this.getView().showConfirm(ResManager.loadKDString("短信发送失败，请稍后再试。", "MobileUploadAuthPlugin_10", BOS_ATTACHMENT, new Object[0]),
                        MessageBoxOptions.None);
                this.getView().setEnable(true, new String[]{MobileUploadAuthPlugin.BUTTON_SEND});
                return;
            }
            // The success entry is compared through String.valueOf, so both Boolean true and the
            // string "true" count as success.
            if (!StringUtils.equals("true", String.valueOf(result.get("success")))) {
                this.getView().showConfirm(ResManager.loadKDString("短信发送失败，请稍后再试。", "MobileUploadAuthPlugin_10", BOS_ATTACHMENT, new Object[0]),
                        MessageBoxOptions.None);
            }
            this.getView().setVisible(true, new String[]{MobileUploadAuthPlugin.CONTROL_COUNT_DOWN_AP});
            CountDown countdown = this.getView().getControl(MobileUploadAuthPlugin.CONTROL_COUNT_DOWN_AP);
            // From here only this countdown ending, in onCountDownEnd, re-enables the send button.
            countdown.setDuration(60);
            countdown.start();

        }
        // 提交验证码
        else if (StringUtils.equals(controlKey, BUTTON_SUBMIT)) {
            // 判断缓存中的验证码在不在
            String authCode = redisCache.get(authCodeKey);
            // A blank value means the code has expired or no code was ever sent from this page.
            if (StringUtils.isBlank(authCode)) {
                this.getView().showConfirm(ResManager.loadKDString("验证码已失效或还未生成验证码。", "MobileUploadAuthPlugin_3", BOS_ATTACHMENT, new Object[0]),
                        MessageBoxOptions.None);
                return;
            }
            // 用户输入的验证码
            String authCodeByUser = (String) this.getView().getModel().getValue(MobileUploadAuthPlugin.TEXT_AUTH_CODE_BY_USER);
            // Checked only after a cached code is found, so an expired code is reported before an
            // empty input.
            if (StringUtils.isBlank(authCodeByUser)) {
                this.getView().showConfirm(ResManager.loadKDString("请输入验证码。", "MobileUploadAuthPlugin_4", BOS_ATTACHMENT, new Object[0]),
                        MessageBoxOptions.None);
                return;
            }
            // 两个验证码相等，则打开手机端上传页面
            if (StringUtils.equals(authCodeByUser, authCode)) {
                // 删除RedisCache里面的验证码
                redisCache.remove(authCodeKey);
                // The code is removed before the upload page opens, so it works only once; a
                // second submit finds nothing and reports the code as expired.
                this.showUploadPage();
            }
            else {
                // A wrong code leaves the cached one in place, so the user can retry until it
                // expires.
                this.getView().showConfirm(ResManager.loadKDString("验证码错误。", "MobileUploadAuthPlugin_5", BOS_ATTACHMENT, new Object[0]),
                        MessageBoxOptions.None);
            }
        }
    }

    /**
     * Builds a one-element list holding a single SMS-channel message addressed by the current
     * user's id, with its title, body, tag and sender name loaded from resources.
     */
    private List<MessageInfo> getMessageInfos(String authCode) {
        String title = ResManager.loadKDString("示例平台", "MobileUploadAuthPlugin_7", BOS_ATTACHMENT, new Object[0]);
        // The resource text has one %s placeholder, which String.format fills with the code.
        String content = String.format(ResManager.loadKDString("您的验证码为：%s，您正在通过手机上传附件到PC端，请勿将验证码泄露给他人。", "MobileUploadAuthPlugin_6", BOS_ATTACHMENT, new Object[0]), authCode);
        List<MessageInfo> messageInfos = new ArrayList<>();
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setNotifyType(MessageChannels.SMS.getNumber());
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString(content));
        messageInfo.setSource("cts");
        messageInfo.setMessageTag(ResManager.getLocaleString("移动端附件上传短信验证", "MobileUploadAuthPlugin_8", BOS_ATTACHMENT));
        messageInfo.setMessageSenderName(ResManager.getLocaleString("系统发送", "MobileUploadAuthPlugin_9", BOS_ATTACHMENT));
        List<Long> userList = new ArrayList<>();
        userList.add(RequestContext.get().getCurrUserId());
        messageInfo.setUserIds(userList);
        messageInfos.add(messageInfo);
        return messageInfos;
    }

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        // Lets the interface's default handling run before the key check.
        CountDownListener.super.onCountDownEnd(evt);
        CountDown countDown = (CountDown) evt.getSource();
        // 判断是否为短信发送的倒计时控件
        if (countDown.getKey().equals(MobileUploadAuthPlugin.CONTROL_COUNT_DOWN_AP)) {
            this.getView().setVisible(false, new String[]{MobileUploadAuthPlugin.CONTROL_COUNT_DOWN_AP});
            this.getView().setEnable(true, new String[]{MobileUploadAuthPlugin.BUTTON_SEND});
        }

    }

    private void showUploadPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MobileUploadAuthPlugin.FORM_ID_UPLOAD);
        showParameter.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
        // 设置父页面id
        showParameter.setParentPageId(this.getView().getPageId());
        // Passes the custom params on unchanged, including qrPageId and checkId, so the upload
        // form receives the same QR context.
        showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        this.getView().showForm(showParameter);
    }

    /**
     * Shows the tip in an OK box, then disables the mtoolbarap and flexpanelap3 controls so that
     * the form cannot be used further.
     */
    private void showTipsAndLockControl(String tip) {
        this.getView().showConfirm(tip, MessageBoxOptions.OK);
        this.getView().setEnable(false, new String[]{"mtoolbarap", "flexpanelap3"});
    }
}
