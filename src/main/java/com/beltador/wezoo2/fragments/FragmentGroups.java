/*
 * Shows one group chat room backed by a Firebase Realtime Database node whose key joins a
 * locale-based prefix and the room ID from the arguments, listing the newest 50 messages through a
 * FirebaseRecyclerAdapter. Text messages are pushed straight into that same node, while photos are
 * picked with EasyImage, scaled to two sizes and handed to HTTPHandler. setArguments must run
 * before onViewCreated because the room ID is part of the database path, and mChatRef must exist
 * before reinit builds the adapter. reinit runs on view creation, start and resume, each time
 * replacing the adapter, and onDestroy stops the last one listening.
 */
package com.beltador.wezoo2.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.ChatAdapter;
import com.beltador.wezoo2.model.ChatMessage;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Fragment to show a group chat room
 */
public class FragmentGroups extends WZFragment {
    public static final String TAG = "FragmentGroups";
    /**
     * Stays empty until onViewCreated sets it; the same value forms the node name for reading
     * (mRef) and writing (sendMessage), so sent messages show up in the list, and it also tags the
     * tracked screen name.
     */
    private String flavor = "";

    /**
     * roomID comes from the "roomID" argument and is read when the database path is built.
     */
    private String roomID, uid;

    private DatabaseReference mRef;

    private EditText txtMessage;
    private ImageView btnSend;

    /**
     * Replaced on every reinit; the previous instance is cleaned up first so only one adapter
     * listens to the query.
     */
    private FirebaseRecyclerAdapter<ChatMessage, ChatAdapter.ViewHolder> chatAdapter;
    private RecyclerViewEx feedList;
    /**
     * Current Firebase user's ID, compared with each message's messageUID to choose between the
     * own-message and other-user views of a row.
     */
    private String myUID;
    /**
     * Absolute path of the picked photo, or null when none is pending; sendPhoto does nothing
     * while it is null, and it is reset after a successful upload or a picker error.
     */
    private String postImage;
    /**
     * Query over mRef limited to its last 50 children; it is what the adapter listens to.
     */
    private Query mChatRef;
    /**
     * Kept so helpers called outside onViewCreated, such as reinit and initSendMessage, can look
     * up child views.
     */
    private View view;
    private boolean loaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chatroom, null);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getISO3Country gives a three-letter country code, so rooms are split by device country;
        // with country "DEU" and roomID "3" the node becomes "chatroom_leslie_DEU_3".
        flavor = "_leslie_" + Locale.getDefault().getISO3Country() + "_";
        mRef = FirebaseDatabase.getInstance().getReference().child("chatroom" + flavor + roomID);
        // Only the 50 newest messages are delivered; when a new one arrives the oldest drops out
        // of the list.
        mChatRef = mRef.limitToLast(50);
        // Must follow the mChatRef assignment because the adapter is built on that query; onStart
        // and onResume call reinit again right after, replacing this adapter.
        reinit();
        initSendMessage();
        scrollToBottom();

        TextView txtRoomHeader = view.findViewById(R.id.txtRoomHeader);
        txtRoomHeader.setText(getString(R.string.room_header, roomID));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated has already set flavor by the time the fragment resumes, so the tracked
        // name includes the room prefix.
        getWZActivity().trackScreen("Chatroom" + flavor);
        hideTabs();
        reinit();
    }

    @Override
    public void onStart() {
        super.onStart();
        hideTabs();
        reinit();
    }


    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // The bundle is dereferenced without a null check, so callers must always pass one
        // containing "roomID".
        roomID = bundle.getString("roomID");
    }

    private void initSendMessage() {
        btnSend = view.findViewById(R.id.btnSend);
        txtMessage = view.findViewById(R.id.txtNewMessage);

        // ADJUST_RESIZE shrinks the window above the soft keyboard instead of covering the list,
        // and the scrollToBottom calls below then bring the last message back into view.
        getWZActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        txtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToBottom();
                }
            }
        });
        txtMessage.clearFocus();
        txtMessage.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View v, MotionEvent event) {
                                              if (event.getAction() == MotionEvent.ACTION_UP) {
                                                  // The scroll runs 200 ms after the finger lifts,
                                                  // giving the keyboard and the resized layout time to
                                                  // apply before jumping to the last message.
                                                  txtMessage.postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          getWZActivity().runOnUiThread(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  scrollToBottom();
                                                              }
                                                          });
                                                      }
                                                  }, 200);
                                              }
                                              // Returning false leaves the touch unconsumed, so
                                              // the EditText still takes focus and places the
                                              // cursor.
                                              return false;
                                          }
                                      }
        );
        txtMessage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                scrollToBottom();
                // Returning false lets every key still reach the EditText, so typing is not
                // blocked by the scroll.
                return false;
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.hideKeyboard(txtMessage, getWZActivity());
                scrollToBottom();
                sendMessage();
            }
        });
        FloatingActionButton sendPhoto = view.findViewById(R.id.sendPhoto);
        sendPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.hideKeyboard(txtMessage, getWZActivity());
                scrollToBottom();
                // The picker stores images in a "WeZoo" folder and allows one gallery pick; the
                // result comes back through onActivityResult below.
                EasyImage.configuration(getContext())
                        .setImagesFolderName("WeZoo").setAllowMultiplePickInGallery(false);
                EasyImage.openChooserWithGallery(FragmentGroups.this, getString(R.string.take_photo), 0);

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage sorts the result: picked files go to onPhotosReturned, while an error shows a
        // snack and drops any pending photo.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getWZActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                UIUtils.snack(getWZActivity(), getString(R.string.error_take_photo));
                postImage = null;
            }

            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                onPhotosReturned(imageFiles);
            }
        });
    }

    @Override
    public void onPhotosReturned(List<File> returnedPhotos) {
        super.onPhotosReturned(returnedPhotos);
        // Only the first returned file is used; the list is assumed to hold at least one entry.
        postImage = (returnedPhotos.get(0)).getAbsolutePath();
        sendPhoto();

    }

    /**
     * Builds a 640 and a 320 scaled copy of the pending photo and uploads both over HTTP instead
     * of through Firebase; on success the pending path is cleared and refresh runs, while on
     * failure the path is kept and a network error is shown.
     */
    private void sendPhoto() {
        String photo, photoThumb;
        if (postImage != null) {
            showLoadingBar();
            photo = ScalingUtilities.scaleImageForUpload(getContext(), postImage, 640);
            photoThumb = ScalingUtilities.scaleImageForUpload(getContext(), postImage, 320);
            UIUtils.hideKeyboard(txtMessage, getWZActivity());
            HTTPHandler.instance(getContext()).sendPhotoAsChatMessage(uid, photo, photoThumb, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject object) {
                    hideLoadingBar();
                    if (success) {
                        postImage = null;
                        refresh();

                    } else {
                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }
                }
            });
        }
    }


    /**
     * Whitespace-only input such as "   " trims to length 0, so the box is emptied and nothing is
     * sent. Otherwise the untrimmed text, the nickname and thumb from app.currentUser's "data"
     * object and the Firebase UID form a ChatMessage. If any of these throws (a missing JSON key,
     * no signed-in user), the exception is only printed and the typed text stays, because the box
     * is cleared only after the push.
     */
    private void sendMessage() {
        if ((txtMessage.getText().toString().trim().length() == 0)) {
            txtMessage.setText("");
            return;
        }
        try {
            ChatMessage newEntry = new ChatMessage();
            newEntry.messageText = txtMessage.getText().toString();
            newEntry.messageUser = app.currentUser.getJSONObject("data").getString("nickname");
            newEntry.messageProfilePicture = app.currentUser.getJSONObject("data").getString("thumb");
            newEntry.messageUID = FirebaseAuth.getInstance().getCurrentUser().getUid();

            // push() creates a child with a generated, time-ordered key under the same node mRef
            // reads, so the new message reaches the adapter through its query listener.
            FirebaseDatabase.getInstance().getReference().child("chatroom" + flavor + roomID).push().setValue(newEntry);
            txtMessage.setText("");
            btnSend.requestFocus();
            scrollToBottom();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clearing chatAdapter first means the block below runs on every call. Every call stops the
     * previous adapter listening and builds a new layout manager and adapter. The view must
     * already be inflated.
     */
    public void reinit() {
        // The loading bar is hidden from populateViewHolder when a message row is bound.
        showLoadingBar();
        if (chatAdapter != null) chatAdapter.cleanup();
        chatAdapter = null;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        feedList = view.findViewById(R.id.container_messages);

        // Firebase
        if (chatAdapter == null) {
            // With both flags false the oldest loaded message is at the top and the list lays out
            // from the top; keeping the newest in view is left to the data observer and
            // scrollToBottom.
            layoutManager.setReverseLayout(false);
            layoutManager.setStackFromEnd(false);
            // Assumes a signed-in Firebase user; getCurrentUser() is dereferenced directly.
            myUID = FirebaseAuth.getInstance().getCurrentUser().getUid();

            feedList.setLayoutManager(layoutManager);

            // Every row is inflated from chat_msg_me, which holds both the own-message and
            // other-user views; populateViewHolder shows one set and hides the other.
            chatAdapter = new FirebaseRecyclerAdapter<ChatMessage, ChatAdapter.ViewHolder>(
                    ChatMessage.class, R.layout.chat_msg_me,
                    ChatAdapter.ViewHolder.class, mChatRef) {

                @Override
                protected void populateViewHolder(final ChatAdapter.ViewHolder holder, final ChatMessage chatMsg, int position) {
                    try {
                        hideLoadingBar();

                        // View holders are recycled, so every optional view is hidden first;
                        // otherwise a row reused from another sender would keep the earlier
                        // message's views.
                        holder.message.setVisibility(View.GONE);
                        holder.message_other.setVisibility(View.GONE);
                        holder.imgMsgImage.setVisibility(View.GONE);
                        holder.image.setVisibility(View.GONE);
                        holder.txtMsg.setVisibility(View.GONE);
                        holder.txtMsgOther.setVisibility(View.GONE);
                        holder.btnPlayOther.setVisibility(View.GONE);
                        holder.btnPlay.setVisibility(View.GONE);
                        holder.txtOtherNick.setVisibility(View.GONE);
                        holder.imgProfileThumb.setVisibility(View.GONE);

                        if (chatMsg.messageUID.equals(myUID)) {
                            holder.message.setVisibility(View.VISIBLE);
                            holder.txtMsg.setVisibility(View.VISIBLE);
                            holder.image.setVisibility(View.GONE);

                            holder.txtMsg.setText(chatMsg.messageText);
                            holder.txtTimestamp.setText(UIUtils.timeSince(chatMsg.messageTime));

                            // Listeners are cleared so a recycled holder cannot open the profile
                            // of a user from a message it showed before.
                            holder.imgProfileThumb.setOnClickListener(null);
                            holder.txtOtherNick.setOnClickListener(null);


                        } else {

                            holder.message_other.setVisibility(View.VISIBLE);
                            holder.imgProfileThumb.setVisibility(View.VISIBLE);
                            holder.txtOtherNick.setVisibility(View.VISIBLE);

                            holder.txtTimestampOther.setText(UIUtils.timeSince(chatMsg.messageTime));
                            holder.txtOtherNick.setText(chatMsg.messageUser);
                            UIUtils.imageCircular(getContext(), chatMsg.messageProfilePicture, holder.imgProfileThumb);

                            holder.txtMsgOther.setVisibility(View.VISIBLE);
                            holder.txtMsgOther.setText(chatMsg.messageText);

                            // Bind profile to profile view
                            holder.imgProfileThumb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((ActivityMain) getWZActivity()).displayUserProfile(chatMsg.messageUID, "details");
                                }
                            });
                            holder.txtOtherNick.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((ActivityMain) getWZActivity()).displayUserProfile(chatMsg.messageUID, "details");
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failure while binding, such as a message with no messageUID, leaves
                        // that row partly filled instead of crashing the list.
                        e.printStackTrace();
                    }
                }
            };

            chatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    // Example: 10 messages at positions 0–9 with position 9 fully visible; a new
                    // one inserted at 10 gives msgCount 11, positionStart 10 ≥ 10 and lastVisible
                    // 9 == 10 − 1, so the list scrolls to 10. If the user had scrolled up to
                    // position 4, nothing moves. −1 means nothing is laid out yet, as on first
                    // load.
                    int msgCount = chatAdapter.getItemCount();
                    int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    // If the recycler view is initially being loaded or the user is at the bottom of the list, scroll
                    // to the bottom of the list to show the newly added message.
                    if (lastVisiblePosition == -1 ||
                            (positionStart >= (msgCount - 1) && lastVisiblePosition == (positionStart - 1))) {
                        feedList.scrollToPosition(positionStart);
                    }
                }
            });

            feedList.setAdapter(chatAdapter);

        }
        // Set again on every reinit, replacing the previous listener.
        view.findViewById(R.id.btnChangeRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatRooms();
            }
        });

        refresh();
    }

    /**
     * Lists the names in R.array.chatrooms; picking one pops this fragment off the back stack and
     * has ActivityMain open the group chat for the chosen index, so another room gets a new
     * fragment instance.
     */
    private void showChatRooms() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getWZActivity());
        builder.setTitle(R.string.please_choose_room)
                .setItems(R.array.chatrooms, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivityMain) getWZActivity()).getSupportFragmentManager().popBackStack();
                        ((ActivityMain) getWZActivity()).displayGroupChat(which);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public void scrollToBottom() {
        // Nothing happens before reinit has built the adapter or while the room has no messages;
        // otherwise it scrolls to the last index, count − 1.
        if (chatAdapter != null && feedList != null && chatAdapter.getItemCount() > 0) {
            feedList.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void refresh() {
        // Only delegates to the base class; the refresh calls from reinit and sendPhoto end up
        // here.
        super.refresh();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the adapter's database listener so it no longer updates a destroyed fragment.
        if (chatAdapter != null) chatAdapter.cleanup();
    }


}
