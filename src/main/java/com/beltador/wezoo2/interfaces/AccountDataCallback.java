package com.beltador.wezoo2.interfaces;

import java.io.Serializable;

/**
 * AccountDataCallback
 * - gets the account details entered for a registration.
 */
public interface AccountDataCallback extends Serializable{

    /**
     * Receives the account fields entered in the registration form.
     */
    void registrationDetails(String nickname, String email, String password, boolean financialInterest, String aboutMe, String locale);

}
