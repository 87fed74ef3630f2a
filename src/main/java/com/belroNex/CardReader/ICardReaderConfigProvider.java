/*
 * Supplies a reader's device config later, by passing the settings map to the callback given to
 * getCardReaderConfig.
 */
package com.belroNex.CardReader;

import com.belroNex.Util.ObjectRunnable;

import java.util.Map;

public interface ICardReaderConfigProvider {
    public void getCardReaderConfig(String cardReaderName, ConnectionType connectionType, ObjectRunnable<Map<String, String>> callback);
}
