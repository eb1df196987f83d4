package com.beltador.wezoo2.interfaces;

/**
 * BooleanCallback
 * - returns a result in form of a boolean.
 */
public interface BooleanCallback {
    /**
     * What true means is decided by each caller that passes this callback.
     */
    void result(boolean result);
}
