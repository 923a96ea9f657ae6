/*
 * Where output goes: indicator views, the camera light, or both.
 */
package com.torreza.app;

public enum FlashOutput {
	SCREEN,
    LED,
    SCREEN_AND_LED
}
