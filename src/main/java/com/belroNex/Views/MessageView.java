/*
 * Displays one message and lets the user acknowledge, answer or delete it through the server API.
 * setMessage stores the message and a callback, reloads the message from the API when its ID is
 * positive, and showMessage picks which buttons to reveal from the type, question and read state.
 * The acknowledge, answer and delete handlers post a response value (1 to acknowledge or answer
 * yes, 0 to answer no) or a delete. Each result is then handled on the UI thread: a failure shows
 * an error, and a success hands the server's updated message to the callback and leaves the view.
 * onBackPressed refuses to leave while a NOTICE message is current, so handlers that must exit
 * clear mCurrentMessage first.
 */
package com.belroNex.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Message;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.ObjectRunnable;
import com.belroNex.Util.WeakObjectRunnable;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakDialogInterfaceOnClickListener;
import com.belroNex.Widgets.WeakOnClickListener;

public class MessageView extends belroNexBaseView {

    private TextView mMessageText, mMessageResponseText;
    private Button mHomeButton, mBackButton, mQuestionButtonYes, mQuestionButtonNo, mNoticeButton, mGeneralButton, mDeleteButton;
    /**
     * Message being displayed; replaced by the server copy once the reload in setMessage succeeds,
     * and set to null before exits that must get past the NOTICE guard in onBackPressed.
     */
    private Message mCurrentMessage;
    private LinearLayout mQuestionButtons;
    /**
     * Receives the server's updated message after a successful post, or null after a delete; set
     * per message by setMessage and may be null, which runCallback tolerates.
     */
    private ObjectRunnable<Message> mCallback;

    public MessageView(Context context, belroNexActivity parent) {
        super(context, parent);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.message);

        // Setup listeners for the buttons...
        mNoticeButton = (Button) findView(R.id.message_notice_ok);
        // The notice button acknowledges both NOTICE and INFO messages; noticeOK tells the two
        // apart.
        mNoticeButton.setOnClickListener(new WeakOnClickListener<MessageView>(this) {
            @Override
            public void onClick(View v) {
                View().noticeOK();
            }
        });
        mGeneralButton = (Button) findView(R.id.message_general_ok);
        // Shown only for messages that are neither NOTICE nor INFO and have no question.
        mGeneralButton.setOnClickListener(new WeakOnClickListener<MessageView>(this) {
            @Override
            public void onClick(View v) {
                View().generalOK();
            }
        });
        // Yes and no are only reachable for unread questions, because showMessage toggles their
        // container mQuestionButtons as one unit.
        mQuestionButtonYes = (Button) findView(R.id.message_question_button_yes);
        mQuestionButtonYes.setOnClickListener(new WeakOnClickListener<MessageView>(this) {
            @Override
            public void onClick(View v) {
                View().questionYES();
            }
        });
        mQuestionButtonNo = (Button) findView(R.id.message_question_button_no);
        mQuestionButtonNo.setOnClickListener(new WeakOnClickListener<MessageView>(this) {
            @Override
            public void onClick(View v) {
                View().questionNO();
            }
        });
        mQuestionButtons = (LinearLayout) findView(R.id.message_question_buttons);
        mMessageText = (TextView) findView(R.id.message_text);
        // Shows the recorded answer for a question that has already been read.
        mMessageResponseText = (TextView) findView(R.id.message_question_response);
        // Setup the top row...
        mBackButton = (Button) findView(R.id.message_back_button);
        mBackButton.setOnClickListener(new WeakOnClickListener<MessageView>(this) {
            @Override
            public void onClick(View v) {
                View().onBackPressed();
            }
        });
        mHomeButton = (Button) findView(R.id.message_home_button);
        mHomeButton.setOnClickListener(new WeakOnClickListener<MessageView>(this) {
            @Override
            public void onClick(View v) {
                View().Service().showPreviousView(HomeView.class, MessageView.class);
            }
        });
        mDeleteButton = (Button) findView(R.id.message_delete);
        // Neither setMessage nor showMessage changes this button's visibility, so deletion is
        // offered for every message type.
        mDeleteButton.setOnClickListener(new WeakOnClickListener<MessageView>(this) {
            @Override
            public void onClick(View v) {
                View().deleteMessage();
            }
        });
    }

    /**
     * Requires a non-null mCurrentMessage, since its ID is read as soon as the request is made.
     * The API result is handed back through runOnUiThread before any view state is touched.
     */
    protected void deleteMessage() {
        Service().API().deleteMessage(mCurrentMessage.getID(), R.string.loader_default_title, new WeakResponseRunnable<Message, MessageView>(this) {
            @Override
            public void run(final APIResponse<Message> result) {
                // mParent.get() is the view passed to the weak runnable, and mData carries the API
                // result into the UI-thread runnable.
                mParent.get().Service().runOnUiThread(new WeakRunnable<MessageView>(mParent.get(), result) {
                    @Override
                    public void run() {
                        @SuppressWarnings("unchecked") APIResponse<Message> response = (APIResponse<Message>) mData;
                        // A null response is treated like a failed one and passed to showError
                        // unchanged.
                        if (response == null || !response.succeded()) {
                            mParent.get().Service().showError(response);
                        } else {
                            // The callback gets null on success. MessagesView treats null as "remove
                            // the entry without inserting a replacement".
                            mParent.get().runCallback(null);
                            // Cleared before going back because onBackPressed returns early while
                            // a NOTICE message is current.
                            mParent.get().mCurrentMessage = null;
                            mParent.get().onBackPressed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles No. An unread question gets a confirmation dialog: confirming posts response value 0
     * with no data, and cancelling leaves the view without posting. A read question or a missing
     * message just goes back.
     */
    protected void questionNO() {
        if (mCurrentMessage != null) {
            if (mCurrentMessage.getRead()) {
                onBackPressed();
            } else {
                new AlertDialog.Builder(Service()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.message_question_confirm_title)
                        .setMessage(R.string.message_question_confirm_message)
                        .setPositiveButton(R.string.message_question_confirm_ok, new WeakDialogInterfaceOnClickListener<MessageView>(this) {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // mCurrentMessage is the outer view's field and is read when the
                                // dialog button is pressed, not when the dialog was built.
                                View().Service().API().postMessage(
                                        mCurrentMessage.getID(), 0, null, true, false, R.string.loader_default_title, new WeakResponseRunnable<Message, MessageView>(View()) {
                                            @Override
                                            public void run(final APIResponse<Message> result) {
                                                mParent.get().Service().runOnUiThread(new WeakRunnable<MessageView>(mParent.get(), result) {
                                                    @Override
                                                    public void run() {
                                                        @SuppressWarnings("unchecked") APIResponse<Message> response = (APIResponse<Message>) mData;
                                                        if (response == null || !response.succeded()) {
                                                            mParent.get().Service().showError(response);
                                                        } else {
                                                            // Passes the server's updated message to the
                                                            // callback first, then leaves the view.
                                                            mParent.get().runCallback(response.getResponse());
                                                            mParent.get().onBackPressed();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                            }
                        }).setNegativeButton(R.string.message_question_confirm_cancel, new WeakDialogInterfaceOnClickListener<MessageView>(this) {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        View().onBackPressed();
                    }
                }).show();
            }
        } else {
            this.onBackPressed();
        }
    }

    /**
     * Handles Yes. getQuestion() is non-null here because the question buttons are only shown when
     * a question exists. If the question has values, the user picks one in the response view and
     * the chosen String is forwarded to postMessage; with no values the answer is posted at once
     * with null data.
     */
    protected void questionYES() {
        if (mCurrentMessage != null) {
            if (mCurrentMessage.getRead()) {
                onBackPressed();
            } else {
                // Nothing happens for an unread question if Service() is null.
                if (Service() != null) {
                    if (mCurrentMessage.getQuestion().getValues() != null) {
                        Service().showMessageResponseView(mCurrentMessage,
                                new WeakObjectRunnable<MessageView, String>(this) {
                                    @Override
                                    public void run(String data) {
                                        mParent.get().postMessage(data);
                                    }
                                });
                    } else {
                        postMessage(null);
                    }
                }
            }
        } else {
            onBackPressed();
        }
    }


    /**
     * Posts response value 1 with the chosen data, which may be null. On success it navigates back
     * to MessagesView before running the callback, and unlike the other handlers it does not call
     * onBackPressed.
     */
    protected void postMessage(String data) {
        Service().API().postMessage(mCurrentMessage.getID(), 1, data, true, false, R.string.loader_default_title, new WeakResponseRunnable<Message, MessageView>(this) {
            @Override
            public void run(final APIResponse<Message> result) {
                mParent.get().Service().runOnUiThread(new WeakRunnable<MessageView>(mParent.get(), result) {
                    @Override
                    public void run() {
                        @SuppressWarnings("unchecked") APIResponse<Message> response = (APIResponse<Message>) mData;
                        if (response == null || !response.succeded()) {
                            mParent.get().Service().showError(response);
                        } else {
                            mParent.get().Service().showPreviousView(MessagesView.class, MessageResponseView.class);
                            mParent.get().runCallback(response.getResponse());
                        }
                    }
                });
            }
        });
    }

    /**
     * Acknowledges a general message by posting value 1 with no data; a read message just goes
     * back. The general button is never shown for NOTICE messages, so onBackPressed is not blocked
     * here and mCurrentMessage need not be cleared first.
     */
    protected void generalOK() {
        if (mCurrentMessage != null) {
            if (mCurrentMessage.getRead()) {
                onBackPressed();
            } else {
                Service().API().postMessage(mCurrentMessage.getID(), 1, null, true, false, R.string.loader_default_title, new WeakResponseRunnable<Message, MessageView>(this) {
                    @Override
                    public void run(final APIResponse<Message> result) {
                        mParent.get().Service().runOnUiThread(new WeakRunnable<MessageView>(mParent.get(), result) {
                            @Override
                            public void run() {
                                @SuppressWarnings("unchecked") APIResponse<Message> response = (APIResponse<Message>) mData;
                                if (response == null || !response.succeded()) {
                                    mParent.get().Service().showError(response);
                                } else {
                                    mParent.get().runCallback(response.getResponse());
                                    mParent.get().onBackPressed();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            this.onBackPressed();
        }
    }

    /**
     * Acknowledges NOTICE and INFO messages. INFO is posted at once; the other type reachable
     * through the notice button, NOTICE, first asks for confirmation. Cancel only closes the
     * dialog, and the user stays on the view because back is blocked for NOTICE.
     */
    protected void noticeOK() {
        if (mCurrentMessage != null) {
            if (mCurrentMessage.getRead()) {
                // Cleared so that the NOTICE guard in onBackPressed lets a read notice leave.
                mCurrentMessage = null;
                onBackPressed();
            } else {
                // getType() is non-null here because the notice button is only made visible for
                // the NOTICE or INFO types.
                if (mCurrentMessage.getType().equalsIgnoreCase("INFO")) {
                    Service().API().postMessage(mCurrentMessage.getID(), 1, null, true, false, R.string.loader_default_title, new WeakResponseRunnable<Message, MessageView>(this) {
                        @Override
                        public void run(final APIResponse<Message> result) {
                            mParent.get().Service().runOnUiThread(new WeakRunnable<MessageView>(mParent.get(), result) {
                                @Override
                                public void run() {
                                    @SuppressWarnings("unchecked") APIResponse<Message> response = (APIResponse<Message>) mData;
                                    if (response == null || !response.succeded()) {
                                        mParent.get().Service().showError(response);
                                    } else {
                                        mParent.get().runCallback(response.getResponse());
                                        mParent.get().mCurrentMessage = null;
                                        mParent.get().onBackPressed();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Building and showing the dialog sit inside try, so a failure only prints the
                    // stack trace and leaves the view as it is.
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Service()).setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.message_notice_confirm_title)
                                .setMessage(R.string.message_notice_confirm_message)
                                .setPositiveButton(R.string.message_notice_ok, new WeakDialogInterfaceOnClickListener<MessageView>(this) {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        View().Service().API().postMessage(
                                                mCurrentMessage.getID(), 1, null, true, false, R.string.loader_default_title, new WeakResponseRunnable<Message, MessageView>(View()) {
                                                    @Override
                                                    public void run(final APIResponse<Message> result) {
                                                        mParent.get().Service().runOnUiThread(new WeakRunnable<MessageView>(mParent.get(), result) {
                                                            // This field initialiser reads mData after the
                                                            // WeakRunnable constructor has finished, and its
                                                            // name shadows the outer result parameter.
                                                            @SuppressWarnings("unchecked") APIResponse<Message> result = (APIResponse<Message>) mData;

                                                            @Override
                                                            public void run() {
                                                                if (result == null || !result.succeded()) {
                                                                    mParent.get().Service().showError(result);
                                                                } else {
                                                                    mParent.get().runCallback(result.getResponse());
                                                                    mParent.get().mCurrentMessage = null;
                                                                    mParent.get().onBackPressed();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                    }
                                }).setNegativeButton(R.string.message_notice_confirm_cancel, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Notices must be acknowledged before leaving
        if (mCurrentMessage != null && mCurrentMessage.getType() != null && mCurrentMessage.getType().compareToIgnoreCase("NOTICE") == 0) {
            return;
        }

        // Once this is cleared, any handler invoked later sees no message and simply goes back.
        mCurrentMessage = null;
        super.onBackPressed();
    }

    /**
     * Calls the caller's callback only if one was set; a null message is passed through as is.
     */
    private void runCallback(Message message) {
        if (mCallback != null) {
            mCallback.run(message);
        }
    }

    /**
     * Must run after onInitialize, since it uses the widgets found there. It hides every action
     * control and empties the text so nothing from the previous message remains. Example: a
     * message with ID 42 is fetched and shown only if the API succeeds with a non-null body; if
     * the fetch fails, only back and possibly home stay visible. A message with ID 0 or below is
     * shown as passed.
     */
    public void setMessage(Message message, ObjectRunnable<Message> callback, boolean hideHome) {
        mCurrentMessage = message;
        mCallback = callback;
        mBackButton.setVisibility(View.VISIBLE);
        mHomeButton.setVisibility(hideHome ? View.GONE : View.VISIBLE);
        mNoticeButton.setVisibility(View.GONE);
        mGeneralButton.setVisibility(View.GONE);
        mQuestionButtons.setVisibility(View.GONE);
        mMessageResponseText.setVisibility(View.GONE);
        mMessageText.setText("");
        if (mCurrentMessage.getID() > 0) {
            Service().API().message(mCurrentMessage.getID(), R.string.loader_default_title, new WeakResponseRunnable<Message, MessageView>(this) {
                @Override
                public void run(final APIResponse<Message> result) {
                    mParent.get().Service().runOnUiThread(new WeakRunnable<MessageView>(mParent.get(), result) {
                        @Override
                        public void run() {
                            @SuppressWarnings("unchecked") APIResponse<Message> response = (APIResponse<Message>) mData;
                            if (response == null || !response.succeded()) {
                                mParent.get().Service().showError(response);
                            } else {
                                if (response.getResponse() != null) {
                                    // The server copy replaces the passed message, so the handlers
                                    // act on its read state and type.
                                    mParent.get().mCurrentMessage = response.getResponse();
                                    mParent.get().showMessage();
                                }
                            }
                        }
                    });
                }
            }, 2);
        } else showMessage();
    }

    /**
     * Chooses one control set. NOTICE and INFO hide back and home and show only the notice button,
     * so the user must acknowledge. A question shows yes and no when unread, or the recorded
     * answer when read. Anything else shows the general OK button. Type checks ignore case and
     * tolerate a null type.
     */
    private void showMessage() {
        mMessageText.setText(mCurrentMessage.getMessage());
        if (mCurrentMessage.getType() != null && (mCurrentMessage.getType().equalsIgnoreCase("NOTICE") || mCurrentMessage.getType().equalsIgnoreCase("INFO"))) {
            mBackButton.setVisibility(View.GONE);
            mHomeButton.setVisibility(View.GONE);
            mNoticeButton.setVisibility(View.VISIBLE);
        } else if (mCurrentMessage.getQuestion() != null) {
            if (mCurrentMessage.getRead()) {
                // A yes answer formats the response_yes string with getDisplayValue(), and a no
                // answer uses the plain response_no string.
                mMessageResponseText.setText(mCurrentMessage.getResponse() ? String.format(Service().getString(R.string.message_question_response_yes), mCurrentMessage.getDisplayValue()) : Service().getString(R.string.message_question_response_no));
                mMessageResponseText.setVisibility(View.VISIBLE);
            } else {
                mQuestionButtons.setVisibility(View.VISIBLE);
            }
        } else {
            mGeneralButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches every click listener and drops all widget, message and callback references before
     * the base teardown. The null checks keep it from throwing if the widgets were never found.
     */
    @Override
    public void onDestroy() {
        if (mBackButton != null) mBackButton.setOnClickListener(null);
        mBackButton = null;
        if (mHomeButton != null) mHomeButton.setOnClickListener(null);
        mHomeButton = null;
        if (mNoticeButton != null) mNoticeButton.setOnClickListener(null);
        mNoticeButton = null;
        if (mGeneralButton != null) mGeneralButton.setOnClickListener(null);
        mGeneralButton = null;
        if (mQuestionButtonYes != null) mQuestionButtonYes.setOnClickListener(null);
        mQuestionButtonYes = null;
        if (mQuestionButtonNo != null) mQuestionButtonNo.setOnClickListener(null);
        mQuestionButtonNo = null;
        if (mDeleteButton != null) mDeleteButton.setOnClickListener(null);
        mDeleteButton = null;
        mQuestionButtons = null;
        mMessageText = null;
        mMessageResponseText = null;
        mCurrentMessage = null;
        mCallback = null;
        super.onDestroy();
    }

}
