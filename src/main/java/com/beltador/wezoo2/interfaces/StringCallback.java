package com.beltador.wezoo2.interfaces;

import java.io.Serializable;

/**
 * StringCallback
 * - returns a result in form of a string.
 */
public interface StringCallback extends Serializable{

    /**
     * Extends Serializable, so captured enclosing instances must also be serializable.
     */
    void result(String result);

}
