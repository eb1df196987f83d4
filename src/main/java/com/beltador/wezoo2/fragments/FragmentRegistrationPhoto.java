/*
 * A registration step that shows its title and description from the arguments. Its button runs the
 * activity's takePicture, and the path it yields goes to the PhotoCallback read in onCreate.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.PhotoCallback;

/**
 * Registration step: the member takes or picks a photo, which is cropped; the local file's path
 * goes to the callback.
 */
public class FragmentRegistrationPhoto extends WZFragment {
    private PhotoCallback callback;
    private int titleRes;
    private int descRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments as Serializable, so it must be set before onCreate runs.
        callback = (PhotoCallback) getArguments().getSerializable(FRAGMENT_CALLBACK);
        titleRes = getArguments().getInt(FRAGMENT_TITLE_RES_ID);
        descRes = getArguments().getInt(FRAGMENT_DESC_RES_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_reg_photo, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.descriptionReg)).setText(descRes);
        view.findViewById(R.id.btnRegPhoto).setOnClickListener(v ->
                getWZActivity().takePicture(path -> callback.photo(path, path)));
        return view;
    }
}
