/*
 * Shows an AlertDialog with an optional title, message, icon, item list, accept button and cancel
 * button, all configured through the nested Builder. Builder stores each non-null option in a
 * Bundle under the ARG_ keys. build attaches that Bundle as the fragment's arguments, applies the
 * cancelable flag and shows the fragment. onCreateDialog reads back only the keys that are
 * present. Each click or close is reported, along with the optional request code, to whichever
 * listener field is non-null.
 */
package com.belroNex.View.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class PickListAlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "argTitle";
    private static final String ARG_BODY = "argBody";
    private static final String ARG_ICON = "argIcon";
    private static final String ARG_EXTRA = "argExtra";
    private static final String ARG_ACCEPT_BUTTON = "argButtonAccept";
    private static final String ARG_CANCEL_BUTTON = "argButtonCancel";
    private static final String ARG_ITEMS = "argItems";
    private static final String ARG_REQUEST_CODE = "argRequestCode";

    /**
     * An object of interface type for callback to dialog closed (with acceptance)
     */
    public OnDialogAcceptedListener acceptedListener = null;

    /**
     * An object of interface type for callback to dialog closed (by choosing declination)
     */
    public OnDialogDeclinedListener declinedListener = null;

    /**
     * An object of interface type for callback to dialog closed (not specifying a particular reason)
     */
    public OnDialogDismissedListener dismissedListener = null;

    /**
     * An object of interface type for callback to dialog closed (by cancellation on Android)
     */
    public OnDialogCanceledListener canceledListener = null;

    /**
     * An object of interface type for callback to an item pick
     */
    public OnItemClickedListener itemClickedListener = null;

    /**
     * Kept as a field so the item click handler can map the tapped index back to its string; it
     * stays null until onCreateDialog finds ARG_ITEMS.
     */
    String[] items;

    /**
     * Stays null unless the arguments contain ARG_REQUEST_CODE, so every callback may receive null
     * as its request code.
     */
    private Integer requestCode = null;

	/* Constructor */

    public PickListAlertDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // The click handlers read this field when they fire rather than when they are created, so
        // they pass the value set here.
        if ((getArguments() != null) && (getArguments().containsKey(ARG_REQUEST_CODE)))
            requestCode = getArguments().getInt(ARG_REQUEST_CODE);

        if ((getArguments() != null) && (getArguments().containsKey(ARG_TITLE)))
            dialogBuilder.setTitle(getArguments().getString(ARG_TITLE));

        if ((getArguments() != null) && (getArguments().containsKey(ARG_BODY)))
            dialogBuilder.setMessage(getArguments().getString(ARG_BODY));

        if ((getArguments() != null) && (getArguments().containsKey(ARG_ICON)))
            dialogBuilder.setIcon(getArguments().getInt(ARG_ICON));

        if ((getArguments() != null) && (getArguments().containsKey(ARG_ITEMS))) {
            this.items = getArguments().getStringArray(ARG_ITEMS);
            dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index of the tapped row in items, so with items {"Red", "Blue"}
                    // a tap on the second row passes "Blue" to the listener.
                    if (itemClickedListener != null)
                        itemClickedListener.onItemClicked(requestCode, items[which]);
                }
            });
        }

        if ((getArguments() != null) && (getArguments().containsKey(ARG_ACCEPT_BUTTON)))
            dialogBuilder.setPositiveButton(getArguments().getString(ARG_ACCEPT_BUTTON),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss() follows the accept callback, so onDismiss then notifies
                            // dismissedListener as well, and acceptedListener always fires first.
                            if (acceptedListener != null)
                                acceptedListener.onDialogAccepted(requestCode);
                            dismiss();
                        }
                    });

        if ((getArguments() != null) && (getArguments().containsKey(ARG_CANCEL_BUTTON)))
            dialogBuilder.setNegativeButton(getArguments().getString(ARG_CANCEL_BUTTON),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the accept handler, this one makes no explicit dismiss() call
                            // after the decline callback.
                            if (declinedListener != null)
                                declinedListener.onDialogDeclined(requestCode);
                        }
                    });

        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires on every close, so after an accept the dismissed listener is called too.
        if (dismissedListener != null)
            dismissedListener.onDialogDismissed(requestCode);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancellation can only happen while the fragment is cancelable; after
        // Builder.notCancelable the back key and outside touches do not cancel the dialog, so this
        // listener is never reached.
        if (canceledListener != null)
            canceledListener.onDialogCanceled(requestCode);
    }

    @Override
    public void onAttach(Activity activity) {
        // A listener field is replaced by the activity only when the activity implements that
        // interface. A field assigned directly on the fragment survives otherwise, but it is
        // overwritten here if the activity implements the same interface.
        super.onAttach(activity);

		/* Listeners are optional */

        if (activity instanceof OnDialogAcceptedListener) {
            acceptedListener = (OnDialogAcceptedListener) activity;
        }

        if (activity instanceof OnDialogDeclinedListener) {
            declinedListener = (OnDialogDeclinedListener) activity;
        }

        if (activity instanceof OnDialogDismissedListener) {
            dismissedListener = (OnDialogDismissedListener) activity;
        }

        if (activity instanceof OnItemClickedListener) {
            itemClickedListener = (OnItemClickedListener) activity;
        }

        if (activity instanceof OnDialogCanceledListener) {
            canceledListener = (OnDialogCanceledListener) activity;
        }

    }

	/* Callback declarations */


    public interface OnDialogAcceptedListener {
        void onDialogAccepted(Integer requestCode);
    }

    public interface OnDialogDeclinedListener {
        void onDialogDeclined(Integer requestCode);
    }


    public interface OnDialogDismissedListener {
        void onDialogDismissed(Integer requestCode);
    }

    public interface OnDialogCanceledListener {
        void onDialogCanceled(Integer requestCode);
    }

    public interface OnItemClickedListener {
        void onItemClicked(Integer requestCode, String item);
    }


    public static class Builder {
        private FragmentActivity activity;
        private Bundle args;
        private boolean cancelable = true;

        /**
         * Constructor
         *
         * @param activity an instance of {@link FragmentActivity}
         */
        public Builder(FragmentActivity activity) {
            // Failing here keeps build from reaching a null activity when it fetches the support
            // fragment manager.
            if (activity == null) {
                throw new IllegalArgumentException("activity cannot be null");
            }
            args = new Bundle();
            this.activity = activity;
        }

        /**
         * A null argument is ignored rather than clearing the key, so title("A").title(null) keeps
         * "A"; every option setter below behaves the same way.
         */
        public Builder title(String title) {
            if (null != title) {
                args.putString(ARG_TITLE, title);
            }
            return this;
        }

        public Builder body(String message) {
            if (null != message) {
                args.putString(ARG_BODY, message);
            }
            return this;
        }

        public Builder acceptButtonText(String accept) {
            if (null != accept) {
                args.putString(ARG_ACCEPT_BUTTON, accept);
            }
            return this;
        }

        public Builder cancelButtonText(String cancel) {
            if (null != cancel) {
                args.putString(ARG_CANCEL_BUTTON, cancel);
            }
            return this;
        }

        public Builder items(String[] items) {
            if (null != items) {
                args.putStringArray(ARG_ITEMS, items);
            }
            return this;
        }


        /**
         * The value is unboxed into an int before it is stored, and null leaves the icon unset.
         */
        public Builder icon(Integer icoResId) {
            if (null != icoResId) {
                args.putInt(ARG_ICON, icoResId.intValue());
            }
            return this;
        }

        /**
         * Returns void, so it ends a builder chain and must be called as its own statement before
         * build; it changes only the flag, not args.
         */
        public void notCancelable() {
            this.cancelable = false;
        }

        public Builder extra(String extra) {
            if (null != extra) {
                args.putString(ARG_EXTRA, extra);
            }
            return this;
        }


        /**
         * Stored as an int; onCreateDialog reads it back into the Integer that callbacks receive.
         */
        public Builder requestCode(Integer requestCode) {
            if (null != requestCode) {
                args.putInt(ARG_REQUEST_CODE, requestCode);
            }

            return this;
        }

        /**
         * This is the same Bundle that build hands to the fragment, so changes made through it
         * before build reach the dialog.
         */
        public Bundle getArgs() {
            return args;
        }

        public FragmentActivity getFragmentActivity() {
            return activity;
        }

        /**
         * Build dialog and show it to the user.
         */
        public void build() {
            // Each call creates and shows a new fragment, so calling build twice shows two
            // dialogs.
            PickListAlertDialogFragment fragment = new PickListAlertDialogFragment();
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            // Because the fragment is local to this method, its listeners can only come from
            // onAttach, that is, from the activity implementing the callback interfaces.
            fragment.show(activity.getSupportFragmentManager(), "PickListAlertDialogFragment");
        }
    }

}
