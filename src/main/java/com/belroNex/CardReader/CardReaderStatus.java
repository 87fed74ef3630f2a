/*
 * Kinds of status event a CardReaderService reports to its listeners together with a message.
 */
package com.belroNex.CardReader;

public enum CardReaderStatus {
    None,
    Message,
    Error,
    RetryableError,
    Connecting,
    Connected,
    Disconnected,
    WaitingSwipe,
    CardDetected
}
