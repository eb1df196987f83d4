package com.beltador.wezoo2.interfaces;

import java.io.Serializable;

/**
 * AccountDataCallback
 * - gets a reponse from an account related webservice.
 */
public interface AccountDataCallback extends Serializable{

    /**
     * Receives the account fields parsed from an account webservice response.
     */
    void registrationDetails(String uid, String username, String email, boolean verified, String image_url, String auth_token);

}
