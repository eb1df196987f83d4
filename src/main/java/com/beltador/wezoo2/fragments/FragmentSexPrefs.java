/*
 * Loads the user's sexual-preference entries from the web service and lists them vertically in a
 * RecyclerViewEx through SexPrefsAdapter. The request starts once the view exists. The list is
 * built only when a successful response arrives, and the progress bar is hidden after that.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.SexPrefsAdapter;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSexPrefs extends WZFragment{

	public static final String TAG = "FragmentSexPrefs";
    /**
     * Static, so it is shared by every instance and has to be set before the list is built; it is
     * passed to the adapter as it is, null included.
     */
    public static FragmentProfileDetails callback = null;
    private View view;
    private SexPrefsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sexprefs, null);
		return view;
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideTabs();

        loadSexualPrefs();
    }

    private void loadSexualPrefs() {
        // Needs a signed-in Firebase user: getCurrentUser() returns null otherwise, and this line
        // fails before any request is sent.
        String url = "https://api.app.example/sexual_preferences?uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid() ;
        HTTPHandler.instance(app).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try{
                    // On failure the progress bar stays visible and only the network error is
                    // shown; a response without a data array is caught and printed.
                    if (success) {
                        fillSexualPrefs(response.getJSONArray("data"));
                    } else {
                        getWZActivity().showNetworkError();
                    }
                } catch (Exception e){e.printStackTrace();}
            }
        });
    }

    private void fillSexualPrefs(JSONArray data) {

        RecyclerViewEx list = view.findViewById(R.id.list);
        // Nested scrolling is turned off, so the list scrolls together with its parent instead of
        // on its own.
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));


        adapter = new SexPrefsAdapter(getContext(),getWZActivity(),data,callback);
        list.setAdapter(adapter);

        view.findViewById(R.id.progressBar2).setVisibility(View.GONE);
    }

	@Override
	public void setArguments(Bundle args){
	}

	@Override
	public void onResume() {
		super.onResume();

        getWZActivity().trackScreen("EditSexualPreferences");
	}

	
	
}
