// Stand-in for the platform's proxy that sends calls to the browser side of a page.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
