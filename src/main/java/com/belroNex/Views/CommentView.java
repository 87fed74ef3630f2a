/*
 * Lets the user write a reply to a Comment and posts it through the API, leaving the view only
 * after the server reports success. show stores the comment, clears the text and locks the back
 * button. The OK button or the keyboard's Enter or Done calls postComment, and its response is
 * handled on the UI thread. On success the lock is lifted and back is triggered; on failure the
 * activity shows the error and the view stays open.
 */
package com.belroNex.Views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroNex.API.APIResponse;
import com.belroNex.API.Entities.Comment;
import com.belroNex.API.WeakResponseRunnable;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;
import com.belroNex.Widgets.WeakOnClickListener;
import com.belroNex.Widgets.WeakOnEditorActionListener;

public class CommentView extends belroNexBaseView {
    private EditText mCommentEditText;
    /**
     * The comment being answered; postComment does nothing while it is null.
     */
    private Comment mComment;
    private TextView mCommentTitle;
    private Button mOKButton;

    /**
     * Gate for onBackPressed. It is false after show and becomes true only when a post succeeds.
     */
    private boolean mAllowBack;

    public CommentView(Context context, belroNexActivity service) {
        super(context, service);
    }

    @Override
    public void onInitialize() {
        setContentView(R.layout.comment);
        mCommentTitle = findView(R.id.comment_title);
        mCommentEditText = findView(R.id.comment_message);

        mCommentEditText.setOnEditorActionListener(new WeakOnEditorActionListener<CommentView>(this) {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on an Enter key-down event or on the Done
                // action. Returning false leaves the default editor handling in place.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_DONE)) {
                    View().postComment();
                }

                return false;
            }
        });

        mOKButton = findView(R.id.comment_ok);
        mOKButton.setOnClickListener(new WeakOnClickListener<CommentView>(this) {

            @Override
            public void onClick(View v) {
                View().postComment();
            }
        });
    }

    private void postComment() {
        if (mComment != null) {
            String comment = mCommentEditText.getText().toString().trim();
            // Whitespace-only text trims to empty and gets the required-message error instead of
            // being sent.
            if (comment == null || comment.length() > 0) {
                // The post carries the comment's ID and the trimmed text, and the string resource
                // is passed as the loader title.
                Service().API().postComment(mComment.getID(), comment, R.string.loader_default_title,

                        new WeakResponseRunnable<Comment, CommentView>(this) {

                            @Override
                            public void run(APIResponse<Comment> data) {
                                mParent.get().Service().runOnUiThread(new WeakRunnable<CommentView>(mParent.get(), data) {

                                    @Override
                                    public void run() {
                                        APIResponse<Comment> response = (APIResponse<Comment>)mData;
                                        // A null response is handled the same way as an
                                        // unsuccessful one and goes to showError.
                                        if (response != null && response.succeded()) {
                                            // mAllowBack must be set before onBackPressed is
                                            // called, or the override below would swallow the
                                            // call.
                                            mParent.get().mAllowBack = true; // NOTE Allow the back button
                                            mParent.get().onBackPressed();
                                        } else {
                                            mParent.get().Service().showError(response);
                                        }
                                    }
                                });
                            }
                        });
            } else {
                mCommentEditText.setError(Service().getString(R.string.comment_message_required));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until a post succeeds, so the user cannot leave this view without
        // submitting.
        if (mAllowBack) {
            super.onBackPressed();
        }
    }

    /**
     * Stores nothing. It returns true when either comment is null or the IDs differ, and false
     * only when both are present with the same ID, for example current ID 5 and new ID 5.
     */
    public boolean setComment(Comment comment) {
        // NOTE Indicate whether the given comment differs from the current one
        return mComment == null || comment == null || (mComment.getID() != comment.getID());
    }

    public void show(Comment message) {
        // NOTE Store the comment
        mComment = message;

        // Reset UI controls
        mCommentEditText.setText("");
        // With a null message the previous title stays on screen.
        if (message != null) {
            mCommentTitle.setText(message.getTitle());
        }

        // Each show locks back again, so every new comment must be posted before the view can be
        // left.
        mAllowBack = false;
    }

    @Override
    public void onDestroy() {
        // Listeners are detached and references dropped so the widgets and the comment are not
        // held after destruction.
        if (mCommentEditText != null) { mCommentEditText.setOnEditorActionListener(null); }
        mCommentEditText = null;
        mCommentTitle = null;
        mComment = null;

        if (mOKButton != null) { mOKButton.setOnClickListener(null); }
        mOKButton = null;

        super.onDestroy();
    }

    @Override
    public int getPrioriy() {
        return 3;
    }
}
