/*
 * Pages through the pictures of "imageURLs" in a ViewPager, one ImageView per page. A page-change
 * listener keeps the caption in step with the selected page. A tap on a picture dismisses the
 * dialog. The lists and the start index are read from the arguments each time the view is created.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.utils.UIUtils;

import java.util.ArrayList;

/**
 * A full-screen slideshow of an album's pictures ("imageURLs") with their captions
 * ("imageDescs"), starting at "position".
 */
public class SlideshowDialogFragment extends DialogFragment {
    private ArrayList<String> imageURLs;
    private ArrayList<String> imageDescs;

    public static SlideshowDialogFragment newInstance() {
        return new SlideshowDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A full-screen theme without a title bar, set in onCreate before the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slideshow, container, false);
        imageURLs = getArguments().getStringArrayList("imageURLs");
        imageDescs = getArguments().getStringArrayList("imageDescs");
        final TextView caption = (TextView) view.findViewById(R.id.txtSlideCaption);
        ViewPager pager = (ViewPager) view.findViewById(R.id.slideshowPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The URL list, not the captions, sets the page count, so captions may be fewer.
                return imageURLs.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the view itself as the page's key, so the check is
                // identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                UIUtils.image(container.getContext(), imageURLs.get(position), image);
                image.setOnClickListener(v -> dismiss());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Pages leaving the pager's kept range are removed here and rebuilt by
                // instantiateItem when they return.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page past the end of imageDescs shows "". Example: with 5 pictures and 3
                // captions, pages 3 and 4 have none.
                caption.setText(position < imageDescs.size() ? imageDescs.get(position) : "");
            }
        });
        int position = getArguments().getInt("position");
        // Jumps without animation. Opening on page 0 selects no new page, so onPageSelected isn't
        // called; the next line sets the first caption either way.
        pager.setCurrentItem(position, false);
        caption.setText(position < imageDescs.size() ? imageDescs.get(position) : "");
        return view;
    }
}
