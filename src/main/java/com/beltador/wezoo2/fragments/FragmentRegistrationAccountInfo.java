/*
 * Collects the account details for one registration step: name, password, email, an about-me text
 * and a financial-interest flag. Title and description resource ids and an AccountDataCallback are
 * read from the arguments in onCreate, so the arguments must be set before the fragment is
 * created. The finish button runs validateCreds. Only when it passes does the button hand every
 * value plus the device language to the callback in one call.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.AccountDataCallback;
import com.beltador.wezoo2.utils.UIUtils;

import java.util.Locale;

public class FragmentRegistrationAccountInfo extends WZFragment {

    private AccountDataCallback callback;
    private TextView mNameView;
    private TextView mPwdView;
    private TextView mEmailView;
    private TextView aboutMeView;
    private Switch financialSwitch;

    /**
     * Stays false unless the switch listener fires; it is passed to the callback as is.
     */
    private boolean financialInterest = false;

    private int titleRes;
    private int descRes;
    private Button btnFinish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callback = (AccountDataCallback) getArguments().getSerializable(FRAGMENT_CALLBACK);
        titleRes = getArguments().getInt(FRAGMENT_TITLE_RES_ID);
        descRes = getArguments().getInt(FRAGMENT_DESC_RES_ID);
    }

    /**
     * Set on each successful finish click to the default locale's language code, such as "en".
     */
    private String localeUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_page_customer_info, container, false);

        ((TextView) v.findViewById(R.id.titleCustomerName)).setText(titleRes);
        ((TextView) v.findViewById(R.id.descriptionRegCustomer)).setText(descRes);


        mNameView = v.findViewById(R.id.your_name);
        mPwdView = v.findViewById(R.id.your_pwd);
        mEmailView = v.findViewById(R.id.your_email);
        aboutMeView = v.findViewById(R.id.aboutme_reg);

        financialSwitch = v.findViewById(R.id.switchFinancialInterest);

        /* Only the customer flavor with financial interest sets up the switch */
        if("flavor_one".equals("flavor_two")) {

            financialSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        // Label reads as the financial-interest text, a space, then the Yes or No
                        // string.
                        financialSwitch.setText(getString(R.string.financialInterestTxt) + " " + getString(R.string.strYes));
                    } else {
                        financialSwitch.setText(getString(R.string.financialInterestTxt) + " " + getString(R.string.strNo));
                    }
                    financialInterest = isChecked;
                }
            });

            // pre-set switch values
            financialSwitch.setChecked(false);
            financialSwitch.setText(getString(R.string.financialInterestTxt) + " " + getString(R.string.strNo));

            /* Hide the financial interest switch. */
            financialSwitch.setVisibility(View.GONE);
        }
        /* Kill the financial interest switch altogether. */
        else {
            financialSwitch.setVisibility(View.GONE);
        }

        btnFinish = v.findViewById(R.id.buttonFinishRegistration);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /* Validate the input before passing the registration details on */
                if (validateCreds()) {

                    localeUser = Locale.getDefault().getLanguage();
                    // Argument order is name, email, password, interest flag, about-me, language;
                    // the text values are passed untrimmed.
                    callback.registrationDetails(mNameView.getText().toString(), mEmailView.getText().toString(),
                            mPwdView.getText().toString(), financialInterest, aboutMeView.getText().toString(), localeUser);
                }
            }
        });
        return v;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. The name must be 2 to 16
     * characters inclusive, so "A" and a 17-character name both show maximum_name. The password is
     * counted without trimming, so "abc12" fails and "abc123" passes. The email must match the
     * platform's EMAIL_ADDRESS pattern.
     */
    private boolean validateCreds() {
        if (mNameView.getText().toString().length() < 2 || mNameView.getText().toString().length() > 16) {
            UIUtils.snack(getWZActivity(), getString(R.string.maximum_name));
            return false;
        } else if (mPwdView.getText().toString().length() < 6) {
            UIUtils.snack(getWZActivity(), getString(R.string.minimum_password));
            return false;
        }

            /* The customer has to enter a valid email.
            *
            * Using the android email validation from EMAIL_ADDRESS, get the PATTERNMATCHER to do the work. */
        else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailView.getText().toString()).matches()) {
            UIUtils.snack(getWZActivity(), getString(R.string.email_format_err));
            return false;
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
