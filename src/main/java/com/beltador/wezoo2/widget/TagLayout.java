package com.beltador.wezoo2.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The profile page's wrapping row of preference tags; it lays them out as HorizontalFlowLayout.
 */
public class TagLayout extends HorizontalFlowLayout {

    public TagLayout(Context context) {
        super(context);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
