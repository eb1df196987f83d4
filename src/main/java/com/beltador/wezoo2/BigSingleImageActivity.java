package com.beltador.wezoo2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.beltador.wezoo2.utils.UIUtils;

/**
 * Shows one picture, the extra "photoURL", on the whole screen; a tap closes it.
 */
public class BigSingleImageActivity extends WZActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);
        ImageView image = (ImageView) findViewById(R.id.imgBig);
        UIUtils.image(this, getIntent().getStringExtra("photoURL"), image);
        image.setOnClickListener(v -> finish());
    }
}
