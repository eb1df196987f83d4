/*
 * Delivers a photo to a receiver as a full-size URL and a thumbnail URL.
 */
package com.beltador.wezoo2.interfaces;

import java.io.Serializable;

public interface PhotoCallback extends Serializable{
    void photo(String url, String thumbUrl);
}
