package com.paypal.merchant.sdk.bond.listener;

import com.paypal.merchant.sdk.bond.protocol.CardInfo;

/**
 * From a Miura device to the application layer.
 */
public interface MiuraDataListener {

	/**
	 * Callback to inform us that the device has started.
	 */
	void onStart();


	/**
	 * Counterpart of onStart. It carries no data.
	 */
	void onStop();

	/**
	 * Callback to receive encrypted data from the device.
	 * 
	 * @param data
	 *           The encrypted data.
	 * @param allowed
	 *           Whether the data is allowed.
	 * @param subtype
	 *           The subtype of the message
	 */
	void onEncryptedData(byte[] data, boolean allowed, String subtype);

	/**
	 * Callback to receive key data.
	 * 
	 * @param data
	 *           The key data.
	 * @param subtype
	 *           The subtype of the message.
	 */
	void onKeyData(byte[] data, String subtype);

	/**
	 * A checksum successfully received from the device.
	 * 
	 * @param checksum The bytes of the checksum
	 * @param subtype  The subtype of the message
	 */
	void onChecksumData(byte[] checksum, String subtype);

	/**
	 * The last Miura Message parsed is being given to the application.
	 * 
	 * @param data The tag, length, and data of the message.
	 */
	void onRawData(byte[] data);

	/**
	 * Callback to inform us that reboot has been initiated
	 */
	void onReset();

	/**
	 * This has the same signature as MiuraEventListener.onReady, so a class implementing both
	 * interfaces satisfies both with one method.
	 */
	void onReady();

	/**
	 * No cause is passed, so any detail has to come from another callback.
	 */
	void onFailure();

	/**
	 * The result is not tagged with a command. The receiver must know which request it answers.
	 */
	void onBoolResult(boolean result);

	/**
	 * Reports all slots at once as an array. onSlotResult and onSlotSet report a single slot by
	 * number.
	 */
	void onSlots(CardInfo[] cardInfo);

	void onFinish();

	/**
	 * Callback to inform us of a cancellation
	 */
	void onCancel();

	/**
	 * The card accepted the PIN. Handled by onCancel(), which reports the PIN as verified.
	 */
	default void onPinAccepted() {
		onCancel();
	}

	/**
	 * The transaction was cancelled, true when the card was removed. Handled by
	 * onCertificateResult, which reports the cancellation.
	 */
	default void onCancel(boolean cardRemoved) {
		onCertificateResult(cardRemoved);
	}

	/**
	 * Callback to inform us that initialization has completed.
	 */
	void onInitComplete();

	/**
	 * @param deviceResponse
	 *           The response from the device.
	 */
	void onCertificateResult(boolean deviceResponse);

	/**
	 * @param deviceResponse
	 *           The response from the device.
	 */
	void onSecureResult(boolean deviceResponse);

	/**
	 * Callback to return the result for a slot.
	 *
	 * @param slot
	 *           The current slot number.
	 * @param deviceResponse
	 *           The response from the device.
	 */
	void onSlotResult(int slot, boolean deviceResponse);

	/**
	 * Callback to return set slot success or failure.
	 *
	 * @param slot
	 *           The slot the data is for
	 * @param deviceResponse
	 *           The response from the device.
	 */
	void onSlotSet(int slot, boolean deviceResponse);

	/**
	 * Callback to return the verification result.
	 *
	 * @param devicePacketData
	 *           The raw bytes of the transaction.
	 * @param validCert
	 *           Whether the certificate is valid.
	 * @param deviceCalculatedSHA1
	 *           Whether the digest produced by the device is valid.
	 */
	void onVerifyResult(byte[] devicePacketData, boolean validCert, boolean deviceCalculatedSHA1);
}
