/*
 * Holds the context, a type string, an item ID, the signed-in user's ID and an int callback for a
 * list item click. The uid lookup has no try around it, so constructing this with no signed-in
 * user throws.
 */
package com.beltador.wezoo2.listener;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.beltador.wezoo2.interfaces.IntCallback;
import com.google.firebase.auth.FirebaseAuth;

public class PrefItemListener implements AdapterView.OnItemClickListener{
    public static final String TAG = "PrefitemListener";
    private String itemID;
    private String uid;
    private Context context;
    private String type;
    private final IntCallback callback;

    public PrefItemListener(Context context, String type, String itemID, IntCallback callback){
        this.itemID = itemID;
        this.context = context;
        this.type = type;
        this.uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }
}
