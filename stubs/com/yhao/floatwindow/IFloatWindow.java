/** Stand-in for FloatWindow (com.yhao.floatwindow), not served here: the built overlay window. */
package com.yhao.floatwindow;

import android.view.View;

public interface IFloatWindow {
    void show();

    void hide();

    View getView();
}
