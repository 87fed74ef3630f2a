/*
 * Kinds of account field: none, free text, a selection, or a callback.
 */
package com.belroNex.API.Entities.enums;

public enum AccountFieldType {
    NONE, TEXT, SELECT, CALLBACK
}
