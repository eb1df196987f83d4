/*
 * Shows the gender choices of a registration step as a single-choice grid and reports the tapped
 * position to an IntCallback. The string array defaults to the singular list and can be swapped
 * through the "genderArray" argument. The callback comes from setCallback rather than the
 * arguments, so it must be set before any item can be tapped.
 */
package com.beltador.wezoo2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.IntCallback;

public class FragmentRegistrationGender extends WZFragment implements AdapterView.OnItemClickListener {

    private IntCallback callback;
    private static final String TAG = "FragmentRegistrationGender";
    private ArrayAdapter<String> arrayAdapter;
    private GridView listView;
    /**
     * Resource id of the string array shown; the "genderArray" argument replaces it.
     */
    private int gendersArray = R.array.genders_array_singular;
    private View rootView;

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        if (arguments != null && arguments.containsKey("genderArray")) {
            gendersArray = arguments.getInt("genderArray");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setCallback(IntCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_page, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.accountGender);
        ((TextView) view.findViewById(R.id.descriptionReg)).setText(R.string.accountGenderDesc);

        listView = view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        // Each row is inflated afresh instead of reusing convertView, and shows the array entry at
        // that position.
        arrayAdapter = new ArrayAdapter<String>(getWZActivity(), R.layout.registration_circle_list_single_choice_item, R.id.textview, getResources().getStringArray(gendersArray)) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.registration_circle_list_single_choice_item, parent, false);
                ((TextView) row.findViewById(R.id.textview)).setText(getItem(position));

                return row;
            }
        };

        listView.setAdapter(arrayAdapter);
        listView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    }

    /**
     * Reports the index into the string array, not its text, so a receiver must read it against
     * the same array; position 0 is the array's first entry.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        callback.result(position);
    }
}
