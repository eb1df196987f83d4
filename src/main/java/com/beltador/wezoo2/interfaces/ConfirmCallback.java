package com.beltador.wezoo2.interfaces;

/**
 * ConfirmCallback
 * - a callback causes some kind of action.
 */
public interface ConfirmCallback {

    /**
     * Runs the action; it takes no input and returns nothing.
     */
    void execute();

}
