/*
 * Receives card data and status events from a CardReaderService.
 */
package com.belroNex.CardReader;

public interface ICardReaderListener {
    void onCardData(CardData data);

    void onStatus(CardReaderStatus status, String message);
}
