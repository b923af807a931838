/**
 * Stand-in for FloatWindow (com.yhao.floatwindow), not served here: how the window may be
 * dragged. Main2Activity passes setMoveType(slide, 50, 50), the type that takes left and right edge
 * margins: dragged freely, then on release it slides to the nearer side edge.
 */
package com.yhao.floatwindow;

public class MoveType {
    public static final int slide = 3;
}
