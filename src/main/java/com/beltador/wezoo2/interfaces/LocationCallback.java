package com.beltador.wezoo2.interfaces;

import java.io.Serializable;

/**
 * LocationCallback
 * - returns a result in form of longitude/latitude
 */
public interface LocationCallback extends Serializable{

    /**
     * Receives a position as separate longitude and latitude values.
     */
    void result(double lng, double lat);

}
