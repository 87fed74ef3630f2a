/*
 * Reads and writes the chosen card reader model in the driver preferences and builds the matching
 * service. get returns a new TR330 or TC10 service on each call and null for None. set also clears
 * the stored device config, so the newly chosen model does not reuse the old model's device.
 */
package com.belroNex.CardReader;

import com.belroNex.Driver.belroNexDriverPreference;

public class CardReaderProvider
{
    public static CardReaderService get() {
        CardReader cardReader = getCardReader();
        switch (cardReader)
        {
            case TR330: return new com.belroNex.CardReader.TR330.CardReaderService();
            case TC10: return new com.belroNex.CardReader.TC10.CardReaderService();
        }
        return null;
    }

    public static void set(CardReader value)
    {
        belroNexDriverPreference.getInstance().setCardReader(value);
        belroNexDriverPreference.getInstance().setCardReaderDevice(null);
    }

    public static CardReader getCardReader()
    {
        return belroNexDriverPreference.getInstance().getCardReader();
    }
}
