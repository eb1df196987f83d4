package com.beltador.wezoo2.interfaces;

import java.io.Serializable;

/**
 * IntCallback
 * - returns a result in form of a integer.
 */
public interface IntCallback extends Serializable{
    /**
     * Extends Serializable, so any enclosing instance an implementation captures must be
     * serializable too.
     */
    void result(int result);
}
