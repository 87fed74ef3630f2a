/*
 * Selectable card reader models; for None, CardReaderProvider.get returns no service.
 */
package com.belroNex.CardReader;

public enum CardReader {
    None,
    TR330,
    TC10
}
