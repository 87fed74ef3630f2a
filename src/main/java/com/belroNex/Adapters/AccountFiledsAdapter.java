/*
 * RecyclerView adapter that shows account fields as either a spinner of allowed values or a
 * free-text box, and writes user input straight back into each AccountField. getItemViewType and
 * bindValues both choose the spinner for SELECT fields, and onCreateViewHolder inflates the
 * matching layout. Each holder keeps the field it was last bound to, so text edits and spinner
 * picks update that object. The adapter also tracks which text boxes are currently attached to the
 * window, exposed through getEditBoxes.
 */
package com.belroNex.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belroNex.API.Entities.AccountField;
import com.belroNex.API.Entities.enums.AccountFieldType;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.DriverMC.R;
import com.belroNex.Views.belroNexBaseView;
import com.belroNex.Widgets.WeakTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountFiledsAdapter extends RecyclerView.Adapter<AccountFiledsAdapter.AccountfieldViewHolder> {

    /**
     * Text boxes of holders attached to the window; filled and emptied by the attach and detach
     * callbacks, not by binding.
     */
    List<EditText> mAvailableEditBoxes;
    private ArrayList<AccountField> mItems;


    public AccountFiledsAdapter() {
        mAvailableEditBoxes = new ArrayList<EditText>();
        mItems = new ArrayList<>();
    }

    @SuppressWarnings("unused")
    public void add(AccountField object) {
        mItems.add(object);
    }

    @Override
    public AccountfieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int id;
        // 0 is the spinner layout and 1 the text layout, matching getItemViewType.
        if (viewType == 0) {
            id = R.layout.active_booking_account_filed_select;
        } else {
            id = R.layout.active_booking_account_filed_text;
        }
        View v = LayoutInflater.from(context)
                .inflate(id, parent, false);
        return new AccountfieldViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AccountfieldViewHolder holder, int position) {
        AccountField item = mItems.get(position);
        // A null entry leaves the holder showing whatever item it was bound to before.
        if (item != null) {
            holder.setItem(item);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Only SELECT maps to type 0; a null type or any other type maps to 1.
        AccountField item = mItems.get(position);
        if (item.getStructure().getType() != null && item.getStructure().getType() == AccountFieldType.SELECT) {
            return 0;
        } else {
            return 1;
        }
    }


    /**
     * Only empties the list; callers must notify the adapter for the RecyclerView to refresh.
     */
    public void clear() {
        mItems.clear();
    }

    @Override
    public void onViewRecycled(AccountfieldViewHolder holder) {

    }

    @Override
    public void onViewAttachedToWindow(AccountfieldViewHolder holder) {

        if (holder.editText == null) return;
        // The contains check stops a box that is attached again from appearing twice.
        if (!mAvailableEditBoxes.contains(holder.editText)) mAvailableEditBoxes.add(holder.editText);
    }

    @Override
    public void onViewDetachedFromWindow(AccountfieldViewHolder holder) {
        if (holder.editText == null) return;
        mAvailableEditBoxes.remove(holder.editText);
    }

    /**
     * Returns the live list, so it changes as rows scroll in and out.
     */
    public List<EditText> getEditBoxes(){
        return mAvailableEditBoxes;
    }

    /**
     * Holds the views of one row and the AccountField currently bound to it; each view reference
     * is null-checked because a row layout may not contain it.
     */
    public class AccountfieldViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {

        TextView labelTextView;
        Spinner spinner;
        EditText editText;
        TextView spinnerError;

        AccountField mItem;

        @SuppressWarnings("deprecation")
        public AccountfieldViewHolder(View itemView) {
            super(itemView);
            belroNexBaseView.setFontRecursive(itemView, belroNexDriverPreference.getInstance(itemView.getContext()).getFont());
            labelTextView = (TextView) itemView.findViewById(R.id.active_booking_account_field_label);
            spinner = (Spinner) itemView.findViewById(R.id.active_booking_account_field_value_spinner);
            editText = (EditText) itemView.findViewById(R.id.active_booking_account_field_value_text);
            spinnerError = (TextView) itemView.findViewById(R.id.active_booking_account_field_value_spinner_error);

            if (editText != null) {
                // Every text change writes the whole current text into the bound item through
                // setValue.
                editText.addTextChangedListener(new WeakTextWatcher<AccountfieldViewHolder>(this) {

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        View().setValue(s.toString());
                    }
                });
            }
        }

        private void setValue(String value) {
            // Edits made before any item is bound are dropped.
            if (mItem != null) mItem.setVaue(value);
        }

        public void setItem(AccountField item) {
            mItem = item;
            bindValues();
        }


        @SuppressWarnings("deprecation")
        private void bindValues() {

            // The spinner listener is detached while the adapter and selection are rebuilt, and
            // reattached at the end of the select branch.
            if (spinner != null) {
                spinner.setOnItemSelectedListener(null);
            }

            if (labelTextView != null) {
                if (mItem.getStructure() != null) {
                    // The label falls back from title to description to an empty string.
                    labelTextView.setText(mItem.getStructure().getTitle() != null ? mItem.getStructure().getTitle() : (mItem.getStructure().getDescription() != null ? mItem.getStructure().getDescription() : ""));
                } else {
                    labelTextView.setText("");
                }
            }

            boolean isSpinner = mItem.getStructure().getType() != null && mItem.getStructure().getType() == AccountFieldType.SELECT;

            if (isSpinner) {

                ArrayList<String> list = new ArrayList<>();
                // A placeholder is inserted at index 0, so allowed values start at index 1, and
                // onItemSelected reads position 0 as no value.
                list.add(spinner.getContext().getString(R.string.active_booking_account_filed_select));

                if (mItem.getStructure() != null && mItem.getStructure().getValues() != null) {
                    list.addAll(Arrays.asList(mItem.getStructure().getValues()));
                }
                spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), R.layout.active_booking_filds_selector_item, list));

                if (mItem.getValue() != null) {
                    // For values A and B the list is placeholder, A, B, so a stored B selects
                    // index 2; a value not in the list gives -1.
                    int id = list.indexOf(mItem.getValue());
                    spinner.setSelection(id);
                }

                //Invisible TextView used to show error
                if (spinnerError != null) {
                    spinnerError.setError(mItem.getError());
                }

                spinner.setOnItemSelectedListener(this);
            } else {
                if (editText != null) {
                    // Rebinding a recycled holder replaces the previous item's text and error with
                    // this item's, and a null value is shown as empty text.
                    editText.setText(mItem.getValue() != null ? mItem.getValue() : "");
                    editText.setError(mItem.getError());
                }
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (mItem != null) {
                    // Position 0 is the placeholder and clears the value; with the list above,
                    // position 1 stores A.
                    if (position != 0) {
                        mItem.setVaue((String) parent.getItemAtPosition(position));
                    } else {
                        mItem.setVaue(null);
                    }
                }
            } catch (Exception ex) {
                // Any exception while storing the selection is printed and otherwise ignored.
                ex.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
