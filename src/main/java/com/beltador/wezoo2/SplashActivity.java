/*
 * Shows the splash layout and initialises the Nammu library with the application context, on top
 * of the shared setup in WZActivity's onCreate.
 */
package com.beltador.wezoo2;

import android.os.Bundle;
import android.support.annotation.Nullable;

import pl.tajchert.nammu.Nammu;

public class SplashActivity extends WZActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        // set up Nammu
        Nammu.init(getApplicationContext());
    }
}
