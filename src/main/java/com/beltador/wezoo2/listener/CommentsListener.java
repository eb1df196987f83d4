/*
 * Shows and hides the comment section of one status update, and lets the user post a comment to
 * it. The constructor sets the starting state with a toggle that loads nothing, then wires the
 * send button inside the section. A click on the listened view either expands the section and
 * fetches its comments, or collapses it. A successful post clears the input, hides the keyboard
 * and fetches the list again. Fetched comments replace the rows in the section's comments layout.
 */
package com.beltador.wezoo2.listener;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommentsListener
 * - click listener to toggle the existing comments.
 */
public class CommentsListener implements View.OnClickListener {

    private static final String TAG = "CommentsListener";
    private final View collapsibleView;
    /**
     * True when the next toggle will expand. toggle flips it on every call.
     */
    private boolean isCollapsed = true;
    private final WZActivity context;
    private final View button;
    private final String statusUpdateID;
    private TextView txtNewComment;

    public CommentsListener(WZActivity context, View button, View toggleView, boolean isExpanded, final String statusUpdateID){
        this.collapsibleView = toggleView;
        // toggle() acts on this and then flips it, so isExpanded true ends expanded.
        this.isCollapsed = isExpanded;
        this.context = context;
        this.button = button;
        this.statusUpdateID = statusUpdateID;
        // reload is false here, so setting up never starts a request. Comments load only after a
        // user click that expands, or after a post.
        toggle(false);
        // Looked up inside the collapsible view, so that layout must hold txtNewComment, btnSend
        // and comments.
        txtNewComment = collapsibleView.findViewById(R.id.txtNewComment);

        collapsibleView.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = txtNewComment.getText().toString();
                // Blank input sends nothing. For example, "   " trims to length 0 and returns.
                if(comment.trim().length() == 0) return;

                JSONObject body = new JSONObject();
                try {
                    body.put("content", comment);
                    body.put("status_update_id", statusUpdateID);
                }catch (Exception e){
                    e.printStackTrace();
                }
                HTTPHandler.instance(context).post("https://api.social.example/comment_status", body, new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        if(success){
                            // show comment
                            txtNewComment.setText("");
                            UIUtils.hideKeyboard(txtNewComment, context);
                            // Fetches the list again so the new comment appears from the server's
                            // data, rather than being added locally.
                            loadComments();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        Log.v("collapsibleView", "onclick");
        toggle(true);
    }

    private void toggle(boolean reload){
        Log.v("collapsibleView", "toggle(" + isCollapsed + ") -> reload? " + reload);
        if(isCollapsed){
            UIUtils.expand(collapsibleView);
            collapsibleView.animate().alpha(1.0f).setDuration(300L);
            // Only an expand with reload true fetches. A collapse keeps the rows already shown.
            if(reload){
                loadComments();
            }
        } else{
            UIUtils.collapse(collapsibleView);
            collapsibleView.animate().alpha(0.0f).setDuration(300L);
        }
        isCollapsed = !isCollapsed;
    }

    private void loadComments(){
        Log.v("collapsibleView", "loadingComments");
        // Resolved before the request, so the callback fills this same layout.
        final LinearLayout comments = collapsibleView.findViewById(R.id.comments);
        HTTPHandler.instance(context).get("https://api.social.example/status_comments?id=" + statusUpdateID, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                Log.v("collapsibleView", "loaded comments::success:"+success);
                if(success){
                    try {
                        // fill the comments layout
                        JSONArray data = response.getJSONArray("data");
                        fillComments(comments, data);
                    } catch (JSONException e) {
                        // A response with no "data" array is logged, and the rows already shown
                        // stay.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void fillComments(LinearLayout comments, JSONArray data) throws JSONException{
        // Returning before removeAllViews keeps the old rows when the server sends none.
        if(data.length() == 0) return; // we don't need to replace comments;
        comments.removeAllViews();
        // Walks from the last element to the first, so data [a, b, c] adds rows c, b, a, the
        // reverse of the server's order.
        for(int i=data.length()-1;i>=0;i--) {
            // Inflated with no parent, so the row takes its layout params from addView.
            View row = LayoutInflater.from(context).inflate(R.layout.row_comment, null);
            JSONObject comment = data.getJSONObject(i);
            ((TextView) row.findViewById(R.id.txtComment)).setText(comment.getString("content"));
            ((TextView) row.findViewById(R.id.txtUserName)).setText(comment.getString("nickname"));
            ((TextView) row.findViewById(R.id.txtCommentDate)).setText(UIUtils.timeSince(comment.getString("created")));
            // Loads the author's "thumb" URL as a circular profile picture.
            UIUtils.imageCircular(context, comment.getString("thumb"), (ImageView) row.findViewById(R.id.imgProfilePicture));
            comments.addView(row);
        }
    }

}
