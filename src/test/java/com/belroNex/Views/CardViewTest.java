package com.belroNex.Views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where a receipt may go: an e-mail address or a phone number, checked before the payment is sent. */
@RunWith(RobolectricTestRunner.class)
public class CardViewTest {

    @Test
    public void aReceiptGoesToAnEmailAddressOrAPhoneNumber() {
        assertTrue(CardView.isEmailPhoneValid("carol@example.com"));
        assertTrue(CardView.isEmailPhoneValid("carol.client+taxi@mail.example.co.uk"));
        assertTrue(CardView.isEmailPhoneValid("07700 900100"));
        assertTrue(CardView.isEmailPhoneValid("+44 (161) 496-0000"));

        assertFalse(CardView.isEmailPhoneValid("carol@"));
        assertFalse(CardView.isEmailPhoneValid("carol@example"));
        assertFalse(CardView.isEmailPhoneValid("@example.com"));
        assertFalse(CardView.isEmailPhoneValid("call me"));
        assertFalse(CardView.isEmailPhoneValid("12"));
    }
}
