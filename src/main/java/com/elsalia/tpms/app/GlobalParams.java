/*
 * Static fields that any class may read and change at any time with no locking, plus the list of
 * alarm kinds.
 */
package com.elsalia.tpms.app;

/**
 * Values shared across the app: whether the all-tyres-correct announcement is muted, the message code
 * readings are sent under, and the kinds of tyre alarm.
 */
public class GlobalParams {
	public static boolean allCorrectMuted = false;
	// Sent as msg.what with each broadcast reading; the handlers act on what == 1.
	public static int readingMessageWhat = 1;

	public enum ErrorType {
		PREASURE_ERROR, TEMPATURE_ERROR, BATTERY_ERROR, DECOMPRESSION_ERROR, ALL_TIRE_CORRECT
	}
}
