/*
 * Lets the user pick a birth date during registration and reports it, formatted for SQL, through a
 * StringCallback taken from the arguments. The step's button opens BirthDatePicker, a
 * DialogFragment that shows the platform date picker. The chosen date is stored in the static
 * selectedDate, so it outlives the dialog and becomes the starting date of the next one. The
 * picker writes the display date and the SQL date onto the button, and passes the date on only
 * when the user is at least 18.
 */
package com.beltador.wezoo2.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.utils.UIUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FragmentRegistrationBirthday extends WZFragment implements Serializable {

    private Button birthdayBtn;
    private StringCallback callback;

    private int titleRes;
    private int descRes;
    private View view;

    /**
     * Shared by every picker and step instance in the process; it is null until the first date is
     * set.
     */
    private static Calendar selectedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callback = (StringCallback) getArguments().getSerializable(FRAGMENT_CALLBACK);
        titleRes = getArguments().getInt(FRAGMENT_TITLE_RES_ID);
        descRes = getArguments().getInt(FRAGMENT_DESC_RES_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When the fragment's view is recreated, returns the existing view, so the button keeps
        // its date text and tag.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_reg_birthday, null);
        ((TextView) view.findViewById(R.id.titleBirthday)).setText(titleRes);
        ((TextView) view.findViewById(R.id.descriptionRegBirthday)).setText(descRes);

        birthdayBtn = view.findViewById(R.id.dateBirthday);
        birthdayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback and button are handed straight to the picker; they are held only in
                // the picker object, not in its arguments.
                BirthDatePicker picker = new BirthDatePicker(callback, birthdayBtn);
                picker.show(getFragmentManager(), getString(R.string.registration_birthday_hint));
            }
        });
        return view;
    }

    public static class BirthDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private StringCallback callback;
        private Button target = null;

        /**
         * No-argument constructor the framework uses when it re-creates the dialog, for example
         * after a configuration change.
         */
        public BirthDatePicker() {
        }

        @SuppressLint("ValidFragment")
        public BirthDatePicker(StringCallback callback, Button targetBtn) {
            this.target = targetBtn;
            this.callback = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Starts at today when no date has been chosen yet, otherwise at the last chosen date;
            // months are zero-based in both Calendar and DatePickerDialog.
            Calendar c = Calendar.getInstance();

            if (selectedDate != null) {
                return new DatePickerDialog(getActivity(), this, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
            } else
                return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            selectedDate = new GregorianCalendar(year, month, day);
            // A picker the system rebuilt has neither; they are the birthday step's own.
            if (target == null) {
                // Assumes the fragment currently in reg_container is the birthday step.
                FragmentRegistrationBirthday step = (FragmentRegistrationBirthday) getFragmentManager().findFragmentById(R.id.reg_container);
                target = step.birthdayBtn;
                callback = step.callback;
            }

            // Today minus 18 years, at the current time of day. If today is 10 March, a pick of 11
            // March 18 years ago lies after it and counts as too young. A pick of 10 March itself
            // passes, because the picked date sits at midnight, before the current time of day.
            Calendar date18Years = new GregorianCalendar();
            date18Years.add(Calendar.YEAR, -18);

            // The button shows the date and holds its SQL form even when the date is rejected; in
            // that case the callback is not called.
            target.setText(UIUtils.formatDate(selectedDate.getTime()));
            target.setTag(UIUtils.formatDateForSQL(selectedDate.getTime()));

            /* If the selected date is after the date 18 years ago, the user is too young. See registration_min_age_error. */
            if (date18Years.before(selectedDate)) {
                UIUtils.snack(getActivity(), getString(R.string.registration_min_age_error));
            } else {
                callback.result(UIUtils.formatDateForSQL(selectedDate.getTime()));
            }
        }
    }
}
