/*
 * Four bare states with no data; this enum defines no transitions between them.
 */
package com.paypal.merchant.sdk.bond.protocol;

/**
 * Where the card is in the terminal's slot, as BondTerminal tracks it.
 */
public enum CardState {
	IDLE, LISTENING, PRESENT, NOT_PRESENT
}
