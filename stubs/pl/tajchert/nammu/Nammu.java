package pl.tajchert.nammu;

import android.content.Context;

/**
 * Stand-in for Nammu, a runtime-permission helper (not served; not rebuilt). The app only
 * initialises it and forwards permission results, which it keeps.
 */
public class Nammu {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
