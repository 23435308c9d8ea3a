package com.paypal.merchant.sdk.bond.listener;

import com.paypal.merchant.sdk.bond.protocol.CardInfo;

/**
 * From a Miura device to the application layer.
 */
public interface MiuraDataListener {

	/**
	 * The card's PIN is blocked.
	 */
	void onPinBlocked();


	/**
	 * The last PIN attempt failed, so the card is blocked. It carries no data.
	 */
	void onCardBlocked();

	/**
	 * The card asks for online authorisation (and, for a transaction type other than NONE, a
	 * decline comes here too).
	 * 
	 * @param data
	 *           The template's raw body.
	 * @param onlineAllowed
	 *           Whether online authorisation is allowed.
	 * @param terminalId
	 *           The terminal identification (tag 9F1C), or null
	 */
	void onOnlineAuthorisationRequired(byte[] data, boolean onlineAllowed, String terminalId);

	/**
	 * The transaction was approved.
	 * 
	 * @param data
	 *           The template's raw body.
	 * @param terminalId
	 *           The terminal identification (tag 9F1C), or null.
	 */
	void onTransactionApproved(byte[] data, String terminalId);

	/**
	 * The transaction was declined.
	 * 
	 * @param data       The template's raw body, or null
	 * @param terminalId The terminal identification (tag 9F1C), or null
	 */
	void onTransactionDeclined(byte[] data, String terminalId);

	/**
	 * The transaction failed.
	 * 
	 * @param data The tag, length, and data of the message.
	 */
	void onTransactionFailed(byte[] data);

	/**
	 * A chip card was inserted.
	 */
	void onCardInserted();

	/**
	 * This has the same signature as MiuraEventListener.onReady, so a class implementing both
	 * interfaces satisfies both with one method.
	 */
	void onReady();

	/**
	 * The card could not be read. No cause is passed, so any detail has to come from another
	 * callback.
	 */
	void onInvalidCard();

	/**
	 * The chip could not be read; true when the magstripe may be swiped instead.
	 */
	void onChipBroken(boolean magstripeAllowed);

	/**
	 * The card has several applications, one of which must be chosen. All are reported at once.
	 */
	void onDecisionRequired(CardInfo[] applications);

	void onCardRemoved();

	/**
	 * The card accepted the PIN.
	 */
	void onPinVerified();

	/**
	 * The transaction was terminated.
	 */
	void onTransactionTerminated();

	/**
	 * The transaction was cancelled.
	 *
	 * @param cardRemoved
	 *           True when the card was removed.
	 */
	void onTransactionCancelled(boolean cardRemoved);

	/**
	 * A PIN was incorrect.
	 *
	 * @param lastAttempt
	 *           True when it came with a last-attempt notice.
	 */
	void onPinIncorrect(boolean lastAttempt);

	/**
	 * The terminal waits for the PIN.
	 *
	 * @param pinDigits
	 *           The number of PIN digits entered so far.
	 * @param lastAttempt
	 *           Whether this is the last PIN attempt.
	 */
	void onWaitingForPin(int pinDigits, boolean lastAttempt);

	/**
	 * A PIN was entered.
	 *
	 * @param pinDigits
	 *           The number of PIN digits
	 * @param moreAttempts
	 *           False on the last attempt.
	 */
	void onPinEntered(int pinDigits, boolean moreAttempts);

	/**
	 * A card was swiped.
	 *
	 * @param cardData
	 *           The track data, or the template's raw body.
	 * @param magstripeAllowed
	 *           Whether the magstripe may be used.
	 * @param fallback
	 *           Whether this was a magstripe fallback.
	 */
	void onCardSwiped(byte[] cardData, boolean magstripeAllowed, boolean fallback);
}
