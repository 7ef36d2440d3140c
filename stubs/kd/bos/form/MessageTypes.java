// Stand-in for the platform's message display styles.
package kd.bos.form;

public enum MessageTypes {
    Default, ImageWithText_m
}
