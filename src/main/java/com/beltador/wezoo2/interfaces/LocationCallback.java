package com.beltador.wezoo2.interfaces;

import java.io.Serializable;

/**
 * LocationCallback
 * - returns a result in form of latitude/longitude
 */
public interface LocationCallback extends Serializable{

    /**
     * Receives a position as separate latitude and longitude values.
     */
    void result(double lat, double lng);

}
