/*
 * Mutable holder for a card reader's state: card type, slot, status code, data string and its
 * length, each set and read on its own with no validation or link between data and length.
 */
package com.mobile.pos.lib.blue;

public class ReaderState {

    private char cardType;
    private int status;
    private String data;
    private int length;
    private char slot;

    /**
     * Leaves all fields at Java defaults: zero status and length, null data, and the zero char for
     * card type and slot.
     */
    public ReaderState() {

    }

    public int getStatus() {
        return status;
    }

    public void setCardType(char cardType) {
        this.cardType = cardType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(String data) {
        this.data = data;
    }

    public char getCardType() {
        return cardType;
    }

    public void setSlot(char slot) {
        this.slot = slot;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public char getSlot() {
        return slot;
    }

    public int getLength() {
        return length;
    }

    public String getData() {
        return data;
    }
}
