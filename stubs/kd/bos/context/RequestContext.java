// Stand-in for the platform's per-thread request context.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.session.AuthMethodEnum;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /**
     * A new context starts with fixed tenant, account, user, session and language values in this
     * stub, whereas the platform's context carries those of the signed-in session.
     */
    private String tenantId = "t1";
    private String accountId = "a1";
    private String userId = "1001";
    private String userName = "admin";
    private String globalSessionId = "gs-1";
    private Lang lang = Lang.zh_CN;
    private AuthMethodEnum authMethod;

    /** The thread's context; a thread nobody set one for (a plain main) gets the default one. */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.userId = userId;
        c.userName = userName;
        c.globalSessionId = globalSessionId;
        c.lang = lang;
        c.authMethod = authMethod;
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public AuthMethodEnum getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(AuthMethodEnum authMethod) {
        this.authMethod = authMethod;
    }
}
