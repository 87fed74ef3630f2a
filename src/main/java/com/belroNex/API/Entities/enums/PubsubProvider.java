package com.belroNex.API.Entities.enums;

/**
 * Pubsub provider enumeration
 */
public enum PubsubProvider {
    /**
     * The lower-case names are exactly what name() and valueOf use, so renaming them changes the
     * string form.
     */
    emitter, pubnub
}
