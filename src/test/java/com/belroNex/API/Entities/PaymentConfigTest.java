package com.belroNex.API.Entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belroNex.API.PaymentType;

import org.json.JSONObject;
import com.belroNex.Driver.belroNexDriverPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Which ways of paying the office's settings allow, and the tip the booking's payment asks for. */
@RunWith(RobolectricTestRunner.class)
public class PaymentConfigTest {

    @Before
    public void preferences() {
        // the pushed settings keep some values in the driver's preferences
        belroNexDriverPreference.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void forgetSettings() {
        ReflectionHelpers.setStaticField(belroNexDriverPreference.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ClientConfig.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PushedConfig.class, "mInstance", null);
    }

    private static ClientConfig client(String json) throws Exception {
        ClientConfig.getInstance().fromJSONObject(new JSONObject(json));
        return ClientConfig.getInstance();
    }

    @Test
    public void aCardIsOfferedForATypedCardOrAPaymentDevice() throws Exception {
        PushedConfig.getInstance().fromJSONObject(new JSONObject("{\"payment_device\":\"none\"}"));
        assertNull(PushedConfig.getInstance().getPaymentDevice());
        assertFalse("a card without a type is none", client("{\"card\":{\"settings\":\"x\"}}").hasAnyCard());
        assertTrue(client("{\"card\":{\"type\":\"manual\"}}").hasAnyCard());

        PushedConfig.getInstance().fromJSONObject(new JSONObject("{\"payment_device\":\"securepay@3\"}"));
        assertEquals("securepay", PushedConfig.getInstance().getPaymentDevice());
        assertEquals("3", PushedConfig.getInstance().getPaymentDeviceVersion());
        assertTrue("a payment device alone takes cards", client("{}").hasAnyCard());
        assertFalse(client("{}").hasCard());
    }

    @Test
    public void prepaidCardsAreOfferedAsOneListOrAsCardOneAlone() throws Exception {
        ClientConfig none = client("{}");
        assertFalse(none.isPrepaidEnabled());

        ClientConfig mjm = client("{\"payments_mjm_enabled\":1}");
        assertTrue(mjm.isPrepaidEnabled());
        assertTrue("the programs' list", mjm.haveManyPrepaid());

        ClientConfig cardOne = client("{\"payments_mjm_enabled\":0,\"payments_cardone_account\":{\"ref\":\"cardone_demo\"}}");
        assertTrue(cardOne.isPrepaidEnabled());
        assertFalse("CardOne straight away", cardOne.haveManyPrepaid());

        ClientConfig both = client("{\"payments_mjm_enabled\":1,\"payments_cardone_account\":{\"ref\":\"cardone_demo\"}}");
        assertTrue("CardOne joins the programs' list", both.isCardOneEnabled() && both.haveManyPrepaid());
    }

    @Test
    public void anUnknownPaymentTypeIsTakenAsCash() {
        assertEquals(PaymentType.INVOICE, PaymentType.valueOfValue("invoice"));
        assertEquals(PaymentType.SMSLINK, PaymentType.valueOfValue("SMSLINK"));
        assertEquals(PaymentType.CASH, PaymentType.valueOfValue("ACCOUNT"));
        assertEquals(PaymentType.CASH, PaymentType.valueOfValue(null));
    }

    @Test
    public void aPercentageTipIsRoundedToThePennyTheWayTheOfficeRoundsAndACashTipIsItsAmount() throws Exception {
        Payment payment = new Payment();
        payment.fromJSONObject(new JSONObject("{\"id\":1,\"tip\":15,\"tip_type\":\"PERCENTAGE\"}"));
        client("{\"rounding_type\":1}"); // round
        assertEquals(3.00, payment.getTipValue(20.00), 1e-9);
        assertEquals(1.85, payment.getTipValue(12.34), 1e-9);
        client("{\"rounding_type\":0}"); // up
        assertEquals(1.86, payment.getTipValue(12.34), 1e-9);
        // without a tip type the tip is a cash amount, whatever the total
        payment.fromJSONObject(new JSONObject("{\"id\":1,\"tip\":2.5}"));
        assertEquals(2.50, payment.getTipValue(20.00), 1e-9);
    }

    @Test
    public void aTransactionsTollReadsBackAsItWasSent() throws Exception {
        Transaction sent = new Transaction();
        sent.getData().setFare(12.5);
        sent.getData().setToll(2.5);
        Transaction back = new Transaction();
        back.fromJSONObject(sent.toJSON());
        assertEquals(12.5, back.getData().getFare(), 1e-9);
        assertEquals(2.5, back.getData().getToll(), 1e-9);
    }
}
