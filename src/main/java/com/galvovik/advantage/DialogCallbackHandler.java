/*
 * Core.showDialog puts an implementation into the message Bundle under Constants.DIALOG_CALLBACK,
 * next to type, title and text.
 */
package com.galvovik.advantage;

import java.io.Serializable;

/**
 * Receives the button clicks of a native dialog shown by the core. It is passed to the
 * CoreHandler inside a Bundle, so it must be Serializable.
 */
public interface DialogCallbackHandler extends Serializable {

    void onPositive();

    void onNegative();

    void onNeutral();
}
