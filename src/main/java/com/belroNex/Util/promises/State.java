/*
 * Possible promise states: still pending, or settled as rejected or resolved.
 */
package com.belroNex.Util.promises;

public enum State {
    PENDING, REJECTED, RESOLVED
}
