/*
 * Shows six switches, one per notification kind, and ties each one to an app-level boolean
 * preference whose key equals the switch's view id name. Values are read once when the view is
 * created and written at once on every toggle, so there is no separate save step. FragmentSettings
 * opens this screen on top of itself through the back stack.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.beltador.wezoo2.R;

public class FragmentSettingsNotifications extends WZFragment  {

	public static final String TAG = "FragmentSettingsNotifications";
    private View view;
    private Switch switchNotifyComments;
    private Switch switchNotifyFollower;
    private Switch switchNotifyLikes;
    private Switch switchNotifyMessages;
    private Switch switchNotifyVisitors;
    private Switch switchNotifyNewDates;

	/**
	 * Empty override: any Bundle passed in, including the empty one FragmentSettings supplies, is
	 * dropped.
	 */
	@Override
	public void setArguments(Bundle args){ }
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settings_notifications, null);
		return view;
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        switchNotifyComments = view.findViewById(R.id.switchNotifyComments);
        switchNotifyFollower = view.findViewById(R.id.switchNotifyFollower);
        switchNotifyLikes = view.findViewById(R.id.switchNotifyLikes);
        switchNotifyMessages = view.findViewById(R.id.switchNotifyMessages);
        switchNotifyVisitors = view.findViewById(R.id.switchNotifyVisitors);
        switchNotifyNewDates = view.findViewById(R.id.switchNotifyNewDates);
        // States are restored before any listener is attached, so loading saved values does not
        // trigger a write back to the preferences.
        switchNotifyComments.setChecked(app.getPrefBool("switchNotifyComments"));
        switchNotifyFollower.setChecked(app.getPrefBool("switchNotifyFollower"));
        switchNotifyLikes.setChecked(app.getPrefBool("switchNotifyLikes"));
        switchNotifyMessages.setChecked(app.getPrefBool("switchNotifyMessages"));
        switchNotifyVisitors.setChecked(app.getPrefBool("switchNotifyVisitors"));
        switchNotifyNewDates.setChecked(app.getPrefBool("switchNotifyNewDates"));

        // Each listener stores the new state under the same key used to load it; changing a key in
        // only one of the two places would make that switch lose its saved value.
        switchNotifyNewDates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setPrefBool("switchNotifyNewDates",isChecked);
            }
        });
        switchNotifyComments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setPrefBool("switchNotifyComments",isChecked);
            }
        });
        switchNotifyFollower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setPrefBool("switchNotifyFollower",isChecked);
            }
        });
        switchNotifyLikes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setPrefBool("switchNotifyLikes",isChecked);
            }
        });
        switchNotifyMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setPrefBool("switchNotifyMessages",isChecked);
            }
        });
        switchNotifyVisitors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setPrefBool("switchNotifyVisitors",isChecked);
            }
        });


        // Bottom tabs stay hidden on this screen; nothing here shows them again.
        hideTabs();
    }

	@Override
	public void onResume() {
		super.onResume();

        // Reported on every resume, so returning from the back stack counts as a new screen view.
        getWZActivity().trackScreen("NotificationSettings");
	}

}
