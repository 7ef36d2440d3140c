// Stand-in for the platform's toolbar control (its items are controls of their own).
package kd.bos.form.control;

public class Toolbar extends Control {
}
