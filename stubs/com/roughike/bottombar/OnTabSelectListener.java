package com.roughike.bottombar;

import android.support.annotation.IdRes;

/**
 * Stand-in for the BottomBar library's selection listener (com.roughike:bottom-bar is not served).
 */
public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
