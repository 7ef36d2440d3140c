// Stand-in for the platform SDK's marker of APIs deprecated for scripts.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface ScriptDeprecated {
}
