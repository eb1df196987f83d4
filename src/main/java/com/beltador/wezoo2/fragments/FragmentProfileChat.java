/*
 * Shows a one-to-one chat with another user: a profile header, a paged message list and a composer
 * that sends text, a gallery or camera photo, or a recorded voice clip. The uid and mid arguments
 * are read first; onViewCreated binds the composer and calls reinit, which builds the reversed
 * list and its scroll listener, then refresh fetches page currentPage and fillMessages hands it to
 * the adapter. fillWith takes a profile response and sets the header, block controls and the
 * chatLocked flag, which updatePaymentStatus then turns into the lock overlay or an enabled
 * composer. Every successful send, and every push routed through newMessage or readMessage, resets
 * currentPage to 0 and reloads the first page. refresh registers this fragment as
 * MyFirebaseMessagingService.activeChat and onDestroy clears it; the unsent draft is kept in prefs
 * under "pending_chat_txt" plus uid.
 */
package com.beltador.wezoo2.fragments;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.adapter.ChatAdapter;
import com.beltador.wezoo2.interfaces.ActiveChat;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.listener.BlockUserClickListener;
import com.beltador.wezoo2.listener.EndlessRecyclerViewScrollListener;
import com.beltador.wezoo2.listener.ProfileClickListener;
import com.beltador.wezoo2.utils.LocationUtils;
import com.beltador.wezoo2.utils.MyFirebaseMessagingService;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Implements ActiveChat so push handling can pass newMessage and readMessage calls to the open
 * chat, with isAlive reporting whether the fragment still has an activity.
 */
public class FragmentProfileChat extends WZFragment implements ActiveChat {

    public static final String TAG = "ProfileChatFragment";

    private View view;
    /**
     * Conversation id from the arguments; refresh passes it to dbHelper.updateConvRead on every
     * load.
     */
    private long mid;
    private EndlessRecyclerViewScrollListener scrollListener;
    public SwipeRefreshLayout refresher;

    public long latestMessage = 0;
    /**
     * Path of the clip being recorded; callers set it to null before stopRecordingAudio to discard
     * the clip instead of uploading it.
     */
    private String currentAudioFile;
    /**
     * The other user's id, used as the message recipient, in the history URL and in the draft pref
     * key.
     */
    private String uid;

    private TextView txtGenderAge;
    private View onlineIndicator;
    private ImageView profilePicture;
    private EditText txtMessage;
    private RecyclerViewEx feedList;
    private ChatAdapter chatAdapter;
    private TextView txtUserName;
    private TextView txtDistance;
    private TextWatcher txtWatcher;
    private FloatingActionButton btnSend;
    private MediaRecorder recorder;
    private static final String AUDIO_RECORDER_FOLDER="KinkyZooVoice";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    /**
     * Set by the first refresh; onViewCreated uses it to drop the old adapter when a new view is
     * built.
     */
    private boolean loaded = false;
    /**
     * True between a started recording and stopRecordingAudio; blocks a second recording, makes
     * the text watcher and send handler ignore input, and keeps the button pulse going.
     */
    private boolean isRecording = false;
    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
    private boolean showingSubDialog;
    /**
     * Created once and reused, so the send button can return to record mode each time the text
     * becomes empty.
     */
    private View.OnClickListener audioClickListener;
    private CardView userCard;
    private FloatingActionButton fabPostPhoto;
    private String postImage;
    private TextView chatLockedHeader;
    private FloatingActionButton fabBlock;
    /**
     * Request code passed with the RECORD_AUDIO permission request in startRecordingAudio.
     */
    private static final int REQUEST_MICROPHONE = 28356;
    /**
     * Debounce flag for the header fade: set when a fade starts, cleared on a zero-dy scroll or
     * when scrolling goes idle.
     */
    private boolean scrolling = false;
    /**
     * Computed in fillWith from have_conversation, gender and subscription; updatePaymentStatus
     * reads it to show or hide the lock overlay.
     */
    private boolean chatLocked = false;
    private Button btnUnlockChat;
    /**
     * Empty until fillWith reads the profile; used in the locked-chat texts.
     */
    private String nickname = "";
    /**
     * Static, so it is shared by all chat instances; holds the last text passed to send by
     * sendMessage.
     */
    public static String LAST_MESSAGE_CONTENT;

    /**
     * Optional; when set, onLoadMore disables it while older pages load.
     */
    public void setRefresher(SwipeRefreshLayout ref) {
        refresher = ref;
    }

    /**
     * Reads uid and mid as soon as arguments arrive, so args must not be null; a missing uid
     * leaves it null and onResume then pops this fragment.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        uid = args.getString("uid");
        mid = args.getLong("mid");
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent container, so the root's layout_* attributes are not applied
        // by a parent here.
        view = inflater.inflate(R.layout.fragment_profile_chat, null);
        showingSubDialog = false;
        return view;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header reuses an item layout whose actions button has no use in this screen.
        view.findViewById(R.id.btnNewsFeedItemActions).setVisibility(View.GONE);
        txtGenderAge = view.findViewById(R.id.txtGenderAge);
        onlineIndicator = view.findViewById(R.id.onlineIndicator);
        profilePicture = view.findViewById(R.id.imgProfilePicture);
        txtUserName = view.findViewById(R.id.txtUserName);
        txtDistance = view.findViewById(R.id.txtDistance);
        chatLockedHeader = view.findViewById(R.id.chat_locked_header);
        userCard = view.findViewById(R.id.chatUser);
        fabBlock = view.findViewById(R.id.fabBlock);

        // The user card stays hidden until enableSending shows it.
        userCard.setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.txtEmptyChat)).setText(getString(R.string.loading_chat));

        btnUnlockChat = view.findViewById(R.id.btnUnlockNow);
        btnGetVIP =  view.findViewById(R.id.btnGetVIP);
        // After a premium purchase attempt the payment state is redrawn; only a successful buy
        // drops the lock overlay and re-enables the composer.
        btnGetVIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ActivityMain)getWZActivity()).buyPremiumMonthly(new BooleanCallback() {
                    @Override
                    public void result(boolean bought) {
                        System.out.println("bought vip:" + bought);
                        updatePaymentStatus();
                        if (bought == true) {
                            FragmentProfileChat.this.view.findViewById(R.id.layoutLockedChat).setVisibility(View.GONE);
                            enableSending();
                        }
                    }
                });
            }
        });

        // The composer views must be bound before anything calls enableSending or disableSending,
        // which touch btnSend, txtMessage and fabPostPhoto.
        initSendMessage();

        if (!loaded) {
            reinit();
        } else {
            // A new view: its list gets a new adapter, from the first page.
            chatAdapter = null;
            reinit();
        }
        // The list uses a reversed layout, so position 0, the newest message, sits at the bottom.
        scrollToBottom();
    }

    public void onResume() {
        super.onResume();

        // Without a recipient nothing can be loaded or sent, so the fragment leaves the back
        // stack.
        if (uid == null) {
            getWZActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // Restores the saved draft; setting non-empty text fires the text watcher, which switches
        // the send button into send mode.
        txtMessage.setText(app.getPrefStr("pending_chat_txt"+uid).length() > 0?app.getPrefStr("pending_chat_txt"+uid):"");

        // Runs on every resume so the coin count and lock overlay match the current account state.
        updatePaymentStatus();
        getWZActivity().trackScreen("UserProfileChat");

        hideTabs();
    }

    /**
     * The send button has two modes driven by the text watcher: empty text means record audio, any
     * text means send that text.
     */
    private void initSendMessage() {
        btnSend = this.view.findViewById(R.id.btnSend);
        txtMessage = this.view.findViewById(R.id.txtNewMessage);

        if (audioClickListener == null) {
            audioClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v(TAG, "Start Recording");
                    growButton();
                    startRecordingAudio();

                    // Once recording starts the same button becomes a stop button;
                    // stopRecordingAudio clears the text, and the watcher then restores
                    // audioClickListener.
                    btnSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.v(TAG, "Stop Recording");
                            stopRecordingAudio();
                        }
                    });
                }
            };
        }
        if (txtWatcher == null) {
            txtWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // startRecordingAudio sets isRecording before writing the recording notice
                    // into the field, so this return keeps the button in stop mode.
                    if (isRecording) {
                        return;
                    }
                    // Every non-empty edit is saved as the draft, so the text survives leaving the
                    // screen.
                    if (editable.toString().length() > 0) {
                        //save text to prefs

                        app.setPrefStr("pending_chat_txt"+uid, editable.toString());

                        btnSend.setImageResource(R.drawable.ic_send_white_24dp);
                        btnSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isRecording) {
                                    return;
                                }
                                UIUtils.hideKeyboard(txtMessage, getWZActivity());
                                scrollToBottom();
                                sendMessage();

                            }
                        });
                    } else  {
                        // Empty text, including the clear after a send, puts the button back into
                        // microphone mode.
                        btnSend.setImageResource(R.drawable.ic_settings_voice_white_24dp);
                        btnSend.setOnClickListener(audioClickListener);
                    }
                }
            };
        }

        txtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The watcher is created once, but it is attached to the EditText found in the current
        // view.
        txtMessage.addTextChangedListener(txtWatcher);
        // The composer starts empty, so the button starts in record mode.
        btnSend.setOnClickListener(audioClickListener);

        // ADJUST_RESIZE shrinks the activity window for the keyboard so the composer stays
        // visible; it affects the whole activity window, not just this fragment.
        getWZActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Focusing the field jumps to the newest message so it shows above the keyboard.
        txtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    scrollToBottom();
                }
            }
        });

        fabPostPhoto = this.view.findViewById(R.id.sendPhoto);
        fabPostPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.hideKeyboard(txtMessage, getWZActivity());

                // Single picks only; onPhotosReturned uses just the first file, and the result
                // comes back through onActivityResult.
                EasyImage.configuration(getContext())
                        .setImagesFolderName("WeZoo")
                        .setAllowMultiplePickInGallery(false);
                EasyImage.openChooserWithGallery(FragmentProfileChat.this, getString(R.string.take_photo), 0);
            }});

    }

    /**
     * growButton and shrinkButton form a pulse: each runs 200 ms, the end of a grow starts a
     * shrink, and a shrink starts another grow only while isRecording, so the loop ends at normal
     * scale.
     */
    private void growButton() {
        btnSend.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                shrinkButton();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }
    private void shrinkButton() {
        btnSend.animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isRecording) {
                    growButton();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    /**
     * A draft is written only when non-empty. currentAudioFile is nulled first so an active
     * recording is discarded rather than uploaded when the screen goes to the background.
     */
    public void onPause() {
        if (!txtMessage.getText().toString().isEmpty()) {
            app.setPrefStr("pending_chat_txt"+uid, txtMessage.getText().toString());
        }

        currentAudioFile = null;
        stopRecordingAudio();
        super.onPause();
    }

    /**
     * Same save and discard as onPause; if onPause already ran, the recorder is null and only the
     * text and flag are reset again.
     */
    public void onStop() {
        if (!txtMessage.getText().toString().isEmpty()) {
            app.setPrefStr("pending_chat_txt"+uid, txtMessage.getText().toString());
        }

        currentAudioFile = null;
        stopRecordingAudio();
        super.onStop();
    }

    /**
     * EasyImage decodes both camera and gallery results; on error postImage is cleared so
     * sendPhoto does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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

    /**
     * Only index 0 is used, which matches the single-pick setting; an empty list would throw here.
     */
    public void onPhotosReturned(List<File> imageFiles) {
        super.onPhotosReturned(imageFiles);
        postImage = imageFiles.get(0).getAbsolutePath();
        sendPhoto();
    }

    /**
     * Adds a temporary image row, uploads the photo, and on success reloads page 0 so the server
     * copy is shown; the loading bar is hidden here only on failure.
     */
    private void sendPhoto() {
        if (postImage != null) {
            showLoadingBar();
            // Two scaled copies are requested, 640 for the full image and 320 for the thumbnail
            // shown in the temporary row.
            String imageScaled = ScalingUtilities.scaleImageForUpload(getContext(), postImage, 640);
            String imageScaledThumb = ScalingUtilities.scaleImageForUpload(getContext(), postImage, 320);
            UIUtils.hideKeyboard(txtMessage, getWZActivity());
            chatAdapter.addTmpChatRowImage(imageScaledThumb, imageScaled);
            HTTPHandler.instance(getContext()).sendPhotoAsChatMessage(this.uid, imageScaled, imageScaledThumb, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    if (success) {
                        postImage = null;
                        // The sent photo is on the first page.
                        currentPage = 0;
                        refresh();
                    } else {
                        hideLoadingBar();
                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }
                }
            });
        }
    }

    /**
     * Text made only of whitespace is cleared and not sent, e.g. "   " empties the field, which
     * also resets the button to microphone mode.
     */
    private void sendMessage() {
        if (txtMessage.getText().toString().trim().length() == 0) {
            txtMessage.setText("");
            return;
        }

        String messageText = txtMessage.getText().toString();

        if ("brava".equals("kinkyzoo") && new StringTokenizer(messageText).countTokens() < 10 && chatAdapter.getItemCount() == 0) {
            UIUtils.showDialog(getWZActivity(), R.string.first_message_tooshort, new ConfirmCallback() {
                @Override
                public void execute() { }
            });
            return;
        }

        if ("brava".equals("kinkyzoo") && messageText != null && LAST_MESSAGE_CONTENT != null && messageText.startsWith(LAST_MESSAGE_CONTENT)) {
            UIUtils.showDialog(getWZActivity(), R.string.do_not_spam_in_chat, new ConfirmCallback() {
                @Override
                public void execute() {
                    txtMessage.setText("");
                }
            });
            txtMessage.setText("");
            return;
        }
        // Stored before sending, so it holds the attempted text even if the post later fails.
        LAST_MESSAGE_CONTENT = messageText;
        send(messageText, null);
    }

    /**
     * Shared by text and voice sends: text passes audio as null, while a voice clip passes its
     * storage download URL with a fixed caption.
     */
    private void send(final String messageText, String audio) {

        // Sending needs a verified profile; confirming the dialog closes this chat and opens the
        // verification screen on the back stack.
        if (!app.isVerifiedProfile() && "brava".equals("brava")) {
            UIUtils.showDialog(getWZActivity(), R.string.verify_profile_before_sending, new BooleanCallback() {
                @Override
                public void result(boolean confirmed) {
                    if (confirmed == true) {
                        getWZActivity().getSupportFragmentManager().popBackStack();
                        FragmentVerifyProfile fragment = new FragmentVerifyProfile();
                        getWZActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment).addToBackStack("adminVerifyProfiles").commit();
                    }
                }
            });
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("recipient_uid", this.uid);
            params.put("content", messageText);
            params.put("audio", audio);

            // Only text gets a temporary row here; a voice clip already got its row in
            // stopRecordingAudio.
            if (audio == null)
                chatAdapter.addTmpChatRow(messageText, audio);

            // Clearing the field fires the watcher and returns the button to record mode, but the
            // saved draft stays until the post succeeds.
            this.txtMessage.setText("");
            showLoadingBar();
            HTTPHandler.instance(getContext()).post("https://api.chat.example/message", params, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    // The draft pref is cleared only after the server accepts the message.
                    if (success) {
                        app.setPrefStr("pending_chat_txt"+uid, "");
                        hideLoadingBar();
                        // The sent message is on the first page.
                        currentPage = 0;
                        refresh();
                    } else {
                        // Putting the text back fires the watcher, which saves it again as the
                        // draft and restores send mode.
                        txtMessage.setText(messageText);
                        UIUtils.snack(getWZActivity(), "Fehler. Konnte nicht senden.");
                        hideLoadingBar();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            hideLoadingBar();
            enableSending();
        }
    }

    /**
     * Builds the adapter and layout only when none exists; with an adapter already set, it only
     * hides the empty text and attaches a new scroll listener before reloading.
     */
    public void reinit() {
        this.view.findViewById(R.id.layoutLockedChat).setVisibility(View.GONE);

        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        feedList = this.view.findViewById(R.id.container_messages);

        if (chatAdapter == null) {
            // Reverse layout with stackFromEnd draws position 0 at the bottom and keeps a short
            // list pinned there, as a chat expects.
            lm.setReverseLayout(true);
            lm.setStackFromEnd(true);
            feedList.setLayoutManager(lm);
            feedList.setEmptyView(view.findViewById(R.id.layoutEmptyChat));
	        chatAdapter = new ChatAdapter(this, getContext(), getWZActivity(), new JSONArray());
	        chatAdapter.app = app;
	        feedList.setAdapter(chatAdapter);

	        // A new adapter is empty, so paging restarts from the first page.
	        currentPage = 0;
            view.findViewById(R.id.txtEmptyChat).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtEmptyChat).setVisibility(View.GONE);
        }

        scrollListener = new EndlessRecyclerViewScrollListener(lm) {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // While a fade is in progress further scroll deltas are ignored, until one arrives
                // with dy 0 or the list goes idle.
                if (scrolling) {
                    scrolling = dy == 0 ? false : true;
                    return;
                }

                // In the reversed list a negative dy moves toward older messages, which fades the
                // header out; a positive dy brings it back.
                if (dy < 0) {
                    userCard.animate().alpha(0).setDuration(400);
                    scrolling = true;
                }

                if (dy > 0)  {
                    userCard.animate().alpha(1.0f).setDuration(400);
                    scrolling = true;
                }
            }

            // The listener supplies the next page number; refresh fetches it and fillMessages
            // appends it.
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (refresher != null) {
                    refresher.setEnabled(false);
                }

                currentPage = page;
                refresh();
            }
        };
        feedList.addOnScrollListener(scrollListener);

        refresh();
    }

    /**
     * Expects either {"data": profile} or a response with blocked_by_user set to 1; any exception,
     * such as a missing thumb or last_online, is only printed and leaves the remaining steps
     * undone.
     */
    public void fillWith(JSONObject data) {
        if (getContext() == null) return;
        try {
            if (data.has("data")) {
                JSONObject profile = data.getJSONObject("data");
                this.view.findViewById(R.id.containerUserProfile).setVisibility(View.VISIBLE);

                // For one fixed uid the block controls are hidden; for every other user they are
                // shown.
                if (!uid.equals("CEL7ZKTzUJSKE9GTgb2iZSpfx262")) {
                    view.findViewById(R.id.txtBlock).setVisibility(View.VISIBLE);
                    fabBlock.setVisibility(View.VISIBLE);
                    // A non-null is_blocked means the user is already blocked, and that state is
                    // handed to the listener so its first tap unblocks.
                    fabBlock.setOnClickListener(new BlockUserClickListener(getWZActivity(), fabBlock, (TextView) view.findViewById(R.id.txtBlock),
                            profile.isNull("is_blocked") == false,
                            profile.getString("uid")));
                } else {
                    view.findViewById(R.id.txtBlock).setVisibility(View.GONE);
                    fabBlock.setVisibility(View.GONE);
                }

                // Sending is enabled first; the lock check below may disable it again.
                enableSending();
                if (!profile.isNull("is_blocked")) {
                    ((TextView) view.findViewById(R.id.txtBlock)).setText(R.string.unblock_user);
                } else {
                    ((TextView) view.findViewById(R.id.txtBlock)).setText(R.string.block_user);
                }
                view.findViewById(R.id.blockedIndicator).setVisibility(View.GONE);
                if (profile.has("gender")) {
                    String gender = UIUtils.getGenderIcon(profile);
                    String txt = gender + " " + ((profile.has("birthday") && !profile.isNull("birthday")) ? (UIUtils.getAge(getContext(), profile.getString("birthday"))) : "");
                    txtGenderAge.setText(txt);
                }

                if (profile.has("nickname")) {
                    nickname = profile.getString("nickname");
                    txtUserName.setText(nickname);
                    ProfileClickListener listener = new ProfileClickListener((WZActivity) getActivity(), profile.getString("uid"));
                    txtUserName.setOnClickListener(listener);
                    profilePicture.setOnClickListener(listener);
                }

                // have_conversation null
                chatLocked = false;
                // Locked only when the key is present with a null value; a missing key or any
                // non-null value leaves the chat open, e.g. {"have_conversation": null} locks and
                // {"have_conversation": 1} does not.
                if (profile.has("have_conversation") && profile.isNull("have_conversation")) {
                    chatLocked = true;
                }

                // A gender value above 0 or an active subscription unlocks the chat regardless of
                // have_conversation.
                if (app.getMyGender() > 0 || app.hasSubscription()) {
                    chatLocked = false;
                }

                if (chatLocked) {
                    view.findViewById(R.id.layoutLockedChat).setVisibility(View.VISIBLE);
                    disableSending();
                }

                // The empty-chat hint names the other user; it hides once the adapter has any
                // rows.
                if (chatAdapter.getItemCount() == 0) {
                    try {
                        ((TextView) view.findViewById(R.id.txtEmptyChat)).setText(getString(R.string.not_chatted_yet, profile.getString("nickname")));
                        view.findViewById(R.id.txtEmptyChat).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    view.findViewById(R.id.txtEmptyChat).setVisibility(View.GONE);
                }
                UIUtils.imageCircular(getContext(), profile.getString("thumb"), profilePicture);

                updatePaymentStatus();

                // Shows the online dot only if the last activity is 10 minutes old or newer; 11
                // minutes hides it.
                if (UIUtils.minutesSince(profile.getString("last_online")) > 10) {
                    onlineIndicator.setVisibility(View.GONE);
                } else {
                    onlineIndicator.setVisibility(View.VISIBLE);
                }

                final String distance = UIUtils.getDisplayDistanceShort(getContext(), profile.getString("distance"));
                // The geocode result may arrive off the UI thread, so the label is set through
                // runOnUiThread; it is written only when both parts are non-empty, e.g. "3 km" and
                // "Town" give "3 km, Town".
                LocationUtils.reverseGeoCode(profile.getDouble("lng"), profile.getDouble("lat"), getContext(), new StringCallback() {
                        @Override
                        public void result(final String value) {
                            getWZActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (value != null && !value.isEmpty() && !distance.isEmpty()) {
                                        String location = (distance + ", " + value).trim();
                                        ((TextView)view.findViewById(R.id.txtDistance)).setText(location);
                                    }
                                }
                            });
                        }
                    });

            } else if (data.has("blocked_by_user") && data.get("blocked_by_user").toString().equals("1")) {
                disableSending();
                this.view.findViewById(R.id.containerUserProfile).setVisibility(View.GONE);
                view.findViewById(R.id.blockedIndicator).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtBlock).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private View btnGetVIP;
    /**
     * With zero coins the unlock button becomes a buy-chats offer with the VIP option visible;
     * otherwise it only hides the overlay locally and enables sending. The final block runs even
     * if the try fails.
     */
    public void updatePaymentStatus() {

        try {
            chatLockedHeader.setText(getString(R.string.not_chatted_yet_payment, nickname));
            if (app.getCoins() == 0) {
                view.findViewById(R.id.btnGetVIP).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtGetVIP).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.txtLockedChat)).setText(getString(R.string.not_chatted_yet_payment_no_coin_info, nickname));

                Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_shop_white_36dp);
                // setCompoundDrawables draws with the bounds given, so the icon needs explicit
                // bounds, here 60 by 60 pixels.
                icon.setBounds (0, 0, 60, 60);//int left, int top, int right, int bottom
                btnUnlockChat.setCompoundDrawables(icon, null, null, null);
                btnUnlockChat.setText(getString(R.string.recharge_chats));
                btnUnlockChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ActivityMain)getWZActivity()).buyChats(new BooleanCallback() {
                        @Override
                        public void result(boolean bought) {
                            System.out.println("bought chats:" + bought);
                            updatePaymentStatus();
                        }
                    });
                    }});

            } else {
                view.findViewById(R.id.btnGetVIP).setVisibility(View.GONE);
                view.findViewById(R.id.txtGetVIP).setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.txtLockedChat)).setText(getString(R.string.not_chatted_yet_payment_coin_info, "" + app.getCoins()));
                btnUnlockChat.setText(getString(R.string.unlock_chat_now));
                Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_lock_open_white_36dp);
                icon.setBounds (0, 0, 60, 60);//int left, int top, int right, int bottom
                btnUnlockChat.setCompoundDrawables(icon, null, null, null);
                btnUnlockChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the views change here; chatLocked stays true, so the next call to
                        // this method shows the overlay again.
                        view.findViewById(R.id.layoutLockedChat).setVisibility(View.GONE);
                        enableSending();
                }});

            }

            ((TextView) view.findViewById(R.id.txtKeysLeftInfo)).setText("" + app.currentUser.getJSONObject("data").getInt("coins"));
        } catch (Exception e) { e.printStackTrace(); }

        // Applies chatLocked last, so it overrides the sending state set by the unlock branches
        // above.
        if (chatLocked) {
            view.findViewById(R.id.layoutLockedChat).setVisibility(View.VISIBLE);
            disableSending();
        } else {
            view.findViewById(R.id.layoutLockedChat).setVisibility(View.GONE);
            enableSending();
        }
    }

    /**
     * The adapter decides endReached from each page; a null or malformed response is passed on as
     * an empty page, which lets the adapter end paging.
     */
    public void fillMessages(JSONObject data) {
    	try {
    		if (data == null) {
    			endReached = chatAdapter.addItems(new JSONArray(), currentPage);
    		} else {
                endReached = chatAdapter.addItems(data.getJSONArray("data"), currentPage);
            }
        } catch (Exception e) {
    		try {
                endReached = chatAdapter.addItems(new JSONArray(), currentPage);
            } catch (Exception ie) {}
    	}

        // Reloading page 0 resets the scroll offset and the endless listener's counters so paging
        // starts over from the newest messages.
        if (currentPage == 0 && this.feedList != null) {
            this.feedList.setScrollY(0);
            scrollListener.resetState();
        }
    }

    public void scrollToBottom() {
        if (chatAdapter != null && this.feedList != null)
            feedList.scrollToPosition(0);
    }

    /**
     * enableSending and disableSending both hide the recording views, so calling either one ends
     * the recording UI.
     */
    private void enableSending() {
        userCard.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.VISIBLE);
        fabPostPhoto.setVisibility(View.VISIBLE);
        txtMessage.setVisibility(View.VISIBLE);
        view.findViewById(R.id.containerRecording).setVisibility(View.GONE);
        view.findViewById(R.id.progRecording).setVisibility(View.GONE);
    }

    private void disableSending() {
        userCard.setVisibility(View.GONE);
        btnSend.setVisibility(View.GONE);
        fabPostPhoto.setVisibility(View.GONE);
        txtMessage.setVisibility(View.GONE);
        view.findViewById(R.id.containerRecording).setVisibility(View.GONE);
        view.findViewById(R.id.progRecording).setVisibility(View.GONE);
    }

    /**
     * Each call registers this chat for push delivery and marks the conversation read before
     * loading. Page 0 always reloads, while a later page is skipped once endReached is set.
     */
    @Override
    public void refresh() {
        super.refresh();
        MyFirebaseMessagingService.activeChat = this;

        Log.v(TAG, "latestMessage:" + latestMessage);
        dbHelper.updateConvRead(mid);
        loaded = true;

        if (currentPage == 0) endReached = false;
        if (endReached) return;

        showLoadingBar();
        // On failure the activity shows its network error and the loading bar is left as is.
        HTTPHandler.instance(getWZActivity()).get("https://api.chat.example/previous_conversation?page=" + currentPage + "&uid=" + uid, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (success) {
                    fillMessages(response);
                    hideLoadingBar();
                } else {
                    getWZActivity().showNetworkError();
                }
            }
        });
    }

    /**
     * Runs only while the fragment is attached, and reloads the first page on the UI thread so the
     * read state updates.
     */
    public void readMessage(Map<String, String> payload) {
        if (getWZActivity() == null) return;

        if (isAdded()) {
            getWZActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPage = 0;
                    refresh();
                    scrollToBottom();
                }
            });


        }
    }

    /**
     * Same reload as readMessage but without the isAdded check; only the null-activity check
     * guards it.
     */
    public void newMessage(Map<String, String> payload) {
        if (getWZActivity() == null) return;

            getWZActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPage = 0;
                    refresh();
                    scrollToBottom();
                }
            });

    }

    /**
     * Reports true while the fragment is attached to an activity, so callers know whether a push
     * can still be handed to it.
     */
    public boolean isAlive() {
        return getWZActivity() != null;
    }

    /**
     * Builds a path in the app's internal files directory as <firebase uid>_<current millis>.mp4;
     * this needs a signed-in Firebase user, or getUid is called on null.
     */
    private String getFilename() {
        String filepath = getWZActivity().getFilesDir().getPath();

        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        if(!file.exists()) {
            file.mkdirs();
        }
        String filename = file.getAbsolutePath() + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "_" + System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_MP4;
        Log.v(TAG, "startRecordingAudio::recording to: " + filename);

        return filename;
    }

    /**
     * A recorder error discards the clip: with currentAudioFile null, stopRecordingAudio only
     * releases the recorder and uploads nothing.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.v(TAG, "startRecordingAudio::recording error.");
            UIUtils.snack(getWZActivity(), getString(R.string.error_recording_audio));
            currentAudioFile = null;
            stopRecordingAudio();
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.v(TAG, "startRecordingAudio::recording info " + what);
        }
    };

    /**
     * Without microphone permission the method asks for it and returns without recording, leaving
     * isRecording false.
     */
    private void startRecordingAudio() {
        Log.v(TAG, "startRecordingAudio::");
        if (isRecording) {
            Log.v(TAG, "startRecordingAudio::recording flag is set. do not start another recording");
            return;
        }
        if (ContextCompat.checkSelfPermission(getWZActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getWZActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_MICROPHONE);
            return;

        }
        // Set before the notice is written into the field so the text watcher ignores that change.
        this.isRecording = true;
        try {
            txtMessage.setText(getString(R.string.recording_audio));
            txtMessage.setVisibility(View.GONE);
            this.view.findViewById(R.id.progRecording).setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.containerRecording).setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.sendPhoto).setVisibility(View.GONE);

            this.view.findViewById(R.id.btnCancelRecording).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentAudioFile = null;
                    stopRecordingAudio();
                }
            });

            // AMR narrow-band audio in the MPEG_4 container set in outputFormat; MediaRecorder
            // needs the source, format, encoder and file set in this order before prepare.
            currentAudioFile = getFilename();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(outputFormat);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(currentAudioFile);
            recorder.setOnErrorListener(errorListener);
            recorder.setOnInfoListener(infoListener);

            recorder.prepare();
            recorder.start();
            Log.v(TAG, "startRecordingAudio::recording started");
        } catch(Exception e) {
            e.printStackTrace();
            Log.v(TAG, "startRecordingAudio::recording could not be started. error.");
            UIUtils.snack(getWZActivity(), getString(R.string.error_recording_audio));
            currentAudioFile = null;
            stopRecordingAudio();
        }
    }

    /**
     * Clears the flag first so the setText below reaches the watcher and restores microphone mode;
     * updatePaymentStatus then shows or hides the composer by chatLocked.
     */
    private void stopRecordingAudio() {
        this.isRecording = false;
        Log.v(TAG, "stopRecordingAudio");
        txtMessage.setText("");
        updatePaymentStatus();

        // Discard path: stop can throw if nothing was captured, so release still runs in the
        // catch.
        if (currentAudioFile == null) {
            // stop right away
            Log.v(TAG, "stopRecordingAudio::no audio file");
            if(null != recorder){
                try {
                    recorder.stop();
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                } catch(Exception e) {
                    recorder.release();
                    recorder = null;
                }
            }
            return;
        }

        try {
            if(null != recorder){
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;

                Log.v(TAG, "stopRecordingAudio::recorder stopped");

                // The temporary row shows the local file until the reload after a send replaces
                // it.
                chatAdapter.addTmpChatRow(getString(R.string.audio_message), currentAudioFile);

                // upload audio
                Uri audioUri = Uri.fromFile(new File(currentAudioFile));
                // Stored under audiomessage/ with the local file name, so names are unique per
                // user and millisecond.
                final StorageReference audioRef = FirebaseStorage.getInstance().getReference().child("audiomessage/"+audioUri.getLastPathSegment());

                // Uploads, then chains a request for the download URL; only a URL that resolves is
                // sent as the message's audio field.
                audioRef.putFile(audioUri)
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                return audioRef.getDownloadUrl();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                // On failure the first page is reloaded, which returns without the
                                // temporary row.
                                if (task.isSuccessful()) {
                                    Uri downloadUri = task.getResult();
                                    send(getString(R.string.audio_message), downloadUri.toString());
                                } else if (isAdded()) {
                                    // The first page comes back without the row of the message not sent.
                                    UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                                    currentPage = 0;
                                    refresh();
                                }
                            }
                        });
            }
        } catch(Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }

        Log.v(TAG, "stopRecordingAudio::unset recording flag");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the chat so push handling stops calling this destroyed fragment.
        MyFirebaseMessagingService.activeChat = null;
    }
}
