package com.beltador.wezoo2.webservice;

/**
 * Backend-wide flags of the signed-in session.
 */
public class Api {
    /** True while the admin account is signed in; set at sign-in. */
    public static boolean ADMIN_MODE = false;
}
