package com.belroNex.Widgets;

/**
 * Told by belroNexActivity when the soft keyboard shows, with its height in pixels, and when it
 * hides.
 */
public interface IKeyboardListener {
    void onShowKeyboard(int keyboardHeight);

    void onHideKeyboard();
}
