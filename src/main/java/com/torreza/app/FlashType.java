/*
 * Lists two flash kinds: FLASHLIGHT and STROBE.
 */
package com.torreza.app;

public enum FlashType {

    FLASHLIGHT,

    STROBE
}
