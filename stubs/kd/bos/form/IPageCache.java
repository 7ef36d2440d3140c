// Stand-in for the platform's page cache: string values kept per open page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
