package com.belroNex.domain.zone;

/**
 * Mutable holder pairing a zone ID and reference with an accuracy value. Each setter replaces one
 * value independently.
 */
public class ZoneAccuracy {
    /**
     *  The ID of the zone.
     */
    private int ID;
    /**
     *  The reference of the zone.
     */
    private String Ref;
    /**
     *  The accuracy for the zone.
     */
    private double Accuracy;

    public ZoneAccuracy(int id, String ref, double accuracy) {
        ID = id;
        Ref = ref;
        Accuracy = accuracy;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getRef() {
        return Ref;
    }

    public void setRef(String ref) {
        this.Ref = ref;
    }

    public double getAccuracy() {
        return Accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.Accuracy = accuracy;
    }
}
