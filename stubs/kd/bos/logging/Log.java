// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable t);
}
