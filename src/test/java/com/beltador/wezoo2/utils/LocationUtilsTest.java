/*
 * Expects isValidLatLng to take longitude first and latitude second: 120.0 as the second argument
 * fails like 200.0 as the first, while real points pass.
 */
package com.beltador.wezoo2.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocationUtilsTest {

    @Test
    public void acceptsEveryPlaceOnEarthAndNoneBeyond() {
        assertTrue(LocationUtils.isValidLatLng(139.69, 35.68));
        assertTrue(LocationUtils.isValidLatLng(-74.01, 40.71));
        assertFalse(LocationUtils.isValidLatLng(13.4, 120.0));
        assertFalse(LocationUtils.isValidLatLng(200.0, 52.5));
    }
}
