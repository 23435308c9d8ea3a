/*
 * A mutable holder filled through setters. Nothing is required, so each getter returns null until
 * its setter has run.
 */
package com.paypal.merchant.sdk.bond.protocol;

/**
 * One payment application on a chip card: its AID (hex) and label.
 */
public class CardInfo {

	private String aid;
	private String label;

	public String getAid() {
		return aid;
	}

	public void setAid(final String aid) {
		this.aid = aid;
	}

	public String getApplicationLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * What the terminal needs to select this application: the AID.
	 */
	public String getHex() {
		// Returns the same field as getAid.
		return aid;
	}
}
