package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.IntCallback;

/**
 * A registration step that lets the user pick one entry of an array: FragmentRegistrationGender's
 * grid, with the title, description, array and callback given as arguments.
 */
public class FragmentRegistrationSelector extends FragmentRegistrationGender {
    private int titleRes;
    private int descRes;

    @Override
    public void setArguments(Bundle arguments) {
        Bundle args = new Bundle(arguments);
        args.putInt("genderArray", arguments.getInt(FRAGMENT_ARRAY_RES_ID));
        super.setArguments(args);
        titleRes = arguments.getInt(FRAGMENT_TITLE_RES_ID);
        descRes = arguments.getInt(FRAGMENT_DESC_RES_ID);
        setCallback((IntCallback) arguments.getSerializable(FRAGMENT_CALLBACK));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.descriptionReg)).setText(descRes);
    }
}
