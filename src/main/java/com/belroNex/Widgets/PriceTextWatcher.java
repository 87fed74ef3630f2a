/*
 * Reformats the edited text so the last two digits are always the fraction. Each change drops the
 * locale decimal separator and leading zeros, then puts the separator back before the final two
 * digits. mResult keeps the last output, so the change caused by the watcher's own replace returns
 * at once. With '.' as separator, typing 5 after "0.12" gives "0.125", then "0125", then "125",
 * then "1.25".
 */
package com.belroNex.Widgets;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.DecimalFormatSymbols;

/**
 * A custom text watcher for the price control to enter price like in Android settings
 * when text field is filled with zeroes
 *
 */
public class PriceTextWatcher implements TextWatcher {
    private String mResult = "";
    private String mDecimalSeparator = String.valueOf(new DecimalFormatSymbols().getDecimalSeparator());

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String userInput = s.toString();
        if (userInput.equals(mResult))
            return;
        userInput = userInput.replace(mDecimalSeparator, "");
        int pos = 0;
        while (pos < userInput.length() && userInput.charAt(pos) == '0')
            pos++;

        // Empty or all-zero input clears the field.
        if (pos == userInput.length())
            mResult = "";
        else {
            String postfix = userInput.substring(pos);

            // One digit 7 becomes "0.07"; two digits 42 become "0.42".
            if (postfix.length() == 1)
                mResult = "0" + mDecimalSeparator + "0" + postfix;
            else if (postfix.length() == 2)
                mResult =  "0" + mDecimalSeparator + postfix;
            else
            mResult =  postfix.substring(0, postfix.length() - 2) + mDecimalSeparator + postfix.substring(postfix.length() - 2);
        }
        

        s.replace(0, s.length(), mResult);
    }

    /**
     * PriceEditText.destroy calls this and then removes the watcher from the field.
     */
    public void clear(){
        mResult = null;
        mDecimalSeparator = null;
    }
}
