/**
 * Stand-in for FloatWindow (com.yhao.floatwindow), not served here: which screen side a
 * setX/setY ratio is taken of. Main2Activity passes setX(0, 0.75f) and setY(1, 0.05f) as
 * "按屏幕宽、高的比例", so 0 is the width and 1 the height.
 */
package com.yhao.floatwindow;

public class Screen {
    public static final int width = 0;
    public static final int height = 1;
}
