/*
 * Runs one payment at a time for the whole process, using a state machine held in a single shared
 * instance. A begin call clears leftover data and creates the active invoice. An authorize
 * overload then checks the cart and card limits, and may save the invoice and run the controller's
 * pre-authorize callout before the backend charges a card, a checked-in token, cash or a check.
 * Server and reader replies move the state toward ConfirmingAuthorization or WaitingForSignature,
 * and finalizePayment captures the charge or finalizes the EMV payment. Results, errors and
 * listener events are posted to the main looper, and every terminal outcome returns the state to
 * NotDoingPayment and clears the payment fields.
 */
package com.paypal.merchant.sdk.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import android.util.Base64;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionController.TransactionControlAction;
import com.paypal.merchant.sdk.TransactionListener;
import com.paypal.merchant.sdk.TransactionListener.PaymentEvent;
import com.paypal.merchant.sdk.TransactionListener.PaymentEventType;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.impl.data.InvoiceImpl;
import com.paypal.merchant.sdk.impl.data.InvoiceSaveResult;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.core.ErrorCodeMapper.ErrorType;
import com.paypal.merchant.sdk.service.InvoiceServiceImpl;
import com.paypal.merchant.sdk.service.PaymentApi;
import com.paypal.merchant.sdk.service.ResultCallback;
import com.paypal.merchant.sdk.service.TransactionServiceImpl;
import com.paypal.merchant.sdk.a.d.response.BaseResponse;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.currency.StringUtils;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PPError.BasicErrors;
import com.paypal.merchant.sdk.domain.PaymentLimits;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCardPlaceholder;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * This class contains the bulk of the internal implementation for the
 *	 {@link TransactionManager} interface.
 */
public class TransactionManagerImpl implements CardReaderListener, TransactionManager {
	private static final String TAG = "TransactionManagerImpl";
	/**
	 * Log tag for state changes and payment entry points; TAG is used everywhere else.
	 */
	private static final String PPSDKCORE_LOG_TAG = "PPHSDK";
	/**
	 * Lifecycle of the current payment. Every begin call sets NeedPaymentType and
	 * startAuthorization sets AuthorizingPayment. A server charge moves to ConfirmingAuthorization
	 * or WaitingForSignature, and reader events can move to UserDecisionRequired or
	 * WaitingForSignature.
	 */
	private enum PaymentState {
		NotDoingPayment,
		NeedPaymentType,
		UserDecisionRequired,
		PaymentTypeAvailable,
		AuthorizingPayment,
		ConfirmingAuthorization,
		WaitingForSignature,
		FinalizingPayment
	}

	/**
	 * Picks the branch AuthorizationCallout.run takes: before the charge (invoice saved, risk
	 * token built) or after the server has answered.
	 */
	public enum CalloutType{
		PreAuthorize,
		PostAuthorize
	}

	/**
	 * Read under this instance's monitor by the public accessors; after construction it is written
	 * only through setState, so reader prompting and the Idle event follow every change.
	 */
	private PaymentState state;
	private Timer timer = null;
	/**
	 * When true, this instance is unregistered from reader callbacks, setState stops arming the
	 * reader, and CardReader authorizations fail with BadConfiguration.
	 */
	private boolean ignoreHardwareReaders = false;

	/**
	 * Created lazily by getInstance. Because the constructor registers with the reader manager,
	 * reader callbacks reach this object from the first getInstance call.
	 */
	private static TransactionManagerImpl instance = null;
	static final long TIMEOUT_MILLIS = 30000L;

	/**
	 * Receivers of payment events, in registration order; registerListener refuses nulls and
	 * duplicates.
	 */
	private ArrayList<TransactionListener> listeners = null;
	/**
	 * The invoice being paid: created or adopted by the begin calls and set to null by
	 * clearPaymentData, so code that runs after a terminal outcome finds no invoice.
	 */
	private InvoiceImpl activeInvoice = null;
	/**
	 * The caller's callback for the current authorize or finalize, replaced by each of those
	 * calls. SuccessNotifier and ReaderSuccessNotifier read this field when they run, while
	 * ErrorNotifier captures it when posted.
	 */
	private DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler;
	/**
	 * When non-null, payments go through the pre- and post-authorize callouts; when null, the
	 * invoice is saved and charged directly. clearPaymentData does not reset it.
	 */
	private TransactionController transactionController;
	/**
	 * Card from a swipe or from the card-data overload. A callout placeholder with secure data can
	 * replace it, and doMerchantTakePayment copies it before charging.
	 */
	private SecureCreditCard cardData = null;
	private CheckedInClient checkedInClient;
	/**
	 * Last connected reader type. It decides whether entering AuthorizingPayment disarms a
	 * magnetic reader and whether a chip-and-pin success keeps the payment open.
	 */
	private CardReaderListener.ReaderTypes readerType = null;
	/**
	 * Set only when a charge reply carries an auth code, so that a TransactionDeclined reader
	 * event can void that charge.
	 */
	private TransactionRecord transactionRecord = null;
	/**
	 * Base64 JPEG from provideSignature; doMerchantTakePayment sends it with the charge.
	 */
	private String signature;
	private PaymentType paymentType;

	/**
	 * The constant's name is sent as the action string to finalizeEmvPayment: Proceed when
	 * finalizing, Void when the terminal declines.
	 */
	private enum EmvAction { Proceed, Void, Sign }

	/**
	 * Constructor.  It's a singleton and this is private
	 */
	private TransactionManagerImpl() {
		this.listeners = new ArrayList<TransactionListener>();
		this.state = PaymentState.NotDoingPayment;
		this.activeInvoice = null;
		this.cardData = null;
		this.readerType = null;
		this.transactionRecord = null;
		// Registering here means reader callbacks arrive before any payment begins;
		// setIgnoreHardwareReaders later removes or restores the registration.
		this.registerReaderListener();
	}

	private void registerReaderListener(){
		CardReaderManagerImpl.getInstance().registerCardReaderListener(this);
	}

	private void unregisterReaderListener(){
		CardReaderManagerImpl.getInstance().unregisterCardReaderListener(this);
	}

	/**
	 * Every state change after construction goes through here, under the lock. Entering
	 * NeedPaymentType arms the reader for a card. Entering AuthorizingPayment with a magnetic
	 * reader disarms it, since the card has already been read. Both steps are skipped while
	 * hardware is ignored. Entering NotDoingPayment always posts Idle and disarms the reader, even
	 * when hardware is ignored.
	 */
	private void setState(PaymentState newState) {
		SdkLog.debug(PPSDKCORE_LOG_TAG, "SetState: " + newState.name());
		synchronized(this) {
			this.state = newState;
			if(!this.ignoreHardwareReaders){
				if (newState == PaymentState.NeedPaymentType)
				{
					// Tell the reader to prompt for swipe
					setWaitingForAuthorization(true);
				}
				else if (newState == PaymentState.AuthorizingPayment  &&
						readerType == ReaderTypes.MagneticCardReader)
				{
					// don't wait for swipe after swiping
					setWaitingForAuthorization(false);
				}
			}
			if(newState == PaymentState.NotDoingPayment){
				this.postEvent(PaymentEventType.Idle);
				setWaitingForAuthorization(false);
			}
		}
	}

	@Override
	public boolean isProcessingAPayment() {
		// True only in AuthorizingPayment or FinalizingPayment. ConfirmingAuthorization and
		// WaitingForSignature report false here, while hasActiveTransaction reports true.
		synchronized(this) { // These are not guaranteed to be synchronized by the caller
			return state == PaymentState.AuthorizingPayment |
					state == PaymentState.FinalizingPayment;
		}
	}
	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#hasActiveTransaction()
	 */
	@Override
	public boolean hasActiveTransaction() {
		synchronized(this) {// These are not guaranteed to be synchronized by the caller
			return state != PaymentState.NotDoingPayment;
		}
	}

	/**
	 * Static and synchronized, so concurrent first calls build one instance. Building it creates
	 * mainHandler from SDKCore's context, so that context must exist before the first call.
	 */
	public synchronized static TransactionManager getInstance() {
		if (null == instance) {
			instance = new TransactionManagerImpl();
		}
		return instance;
	}
	private boolean hasAvailableReaders() {
		// Any non-null list counts as available, including an empty one.
		return (CardReaderManagerImpl.getInstance().availableReaders() != null );
	}
	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#setActiveInvoice(com.paypal.merchant.sdk.domain.Invoice)
	 */
	@Override
	public void setActiveInvoice(Invoice invoice) {
		synchronized (this)
		{
			// The invoice is replaced only when a payment already has an invoice, authorization is
			// not running and the argument is an InvoiceImpl. In every other case the call is
			// silently ignored.
			if (this.activeInvoice != null &&
					state != PaymentState.AuthorizingPayment &&
					invoice instanceof InvoiceImpl)
				this.activeInvoice = (InvoiceImpl) invoice;
		}
	}
	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#getActiveInvoice()
	 */
	@Override
	public Invoice getActiveInvoice() {
		// Not synchronized; returns null when no payment is in progress, because clearPaymentData
		// nulls the field.
		return activeInvoice;
	}
	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#beginPayment(java.math.BigDecimal)
	 */
	@Override
	public Invoice beginPayment(BigDecimal amount) {
		// Each begin call first clears leftover data from any earlier payment, so starting over
		// discards the previous card, signature and record. setState and postEvent run outside
		// this block; setState takes the lock itself.
		SdkLog.warnLocal(PPSDKCORE_LOG_TAG, "beginPayment fixed");
		synchronized (this)
		{
			clearPaymentData();
			activeInvoice = new InvoiceImpl("noreply@shop.example", amount);
		}
		setState(PaymentState.NeedPaymentType);
		postEvent(PaymentEventType.GettingPaymentInfo);
		return activeInvoice;
	}
	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#beginPayment()
	 */
	@Override
	public Invoice beginPayment() {
		SdkLog.warnLocal(PPSDKCORE_LOG_TAG, "beginPayment");
		synchronized (this)
		{
			clearPaymentData();
			activeInvoice = new InvoiceImpl("noreply@shop.example");
		}
		setState(PaymentState.NeedPaymentType);
		postEvent(PaymentEventType.GettingPaymentInfo);
		return activeInvoice;
	}

	/**
	 * @param invoice beginPayment must be providing with the invoice
	 */
	@Override
	public void beginPayment(Invoice invoice)
	{	
		// An argument that is not an InvoiceImpl is ignored, which leaves activeInvoice null after
		// the clear. A later authorize call then fails with EmptyShoppingCart.
		SdkLog.warnLocal(PPSDKCORE_LOG_TAG, "beginPayment with application provided invoice");
		synchronized (this)
		{
			clearPaymentData();
			if (invoice instanceof InvoiceImpl)
				this.activeInvoice = (InvoiceImpl) invoice;
		}
		setState(PaymentState.NeedPaymentType);
		postEvent(PaymentEventType.GettingPaymentInfo);
	}
	/**
	 * Runs on the Timer's own thread, not the main looper; onTimeout hands the error to the main
	 * looper through postError.
	 */
	class TimeoutTask extends TimerTask{
		@Override
		public void run() {
			onTimeout();
		}
	}
	/**
	 * Calls the handler synchronously on the caller's thread, unlike postError. The handler is a
	 * parameter because clearPaymentData nulls the responseHandler field before onError runs.
	 */
	private void failPayment(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> resp, PaymentErrors error)
	{
		setState(PaymentState.NotDoingPayment);
		clearPaymentData();
		resp.onError(new PPError<PaymentErrors>(error));
	}
	private void failPayment(DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> resp, PaymentErrors errorCode, String message)
	{
		setState(PaymentState.NotDoingPayment);
		clearPaymentData();
		resp.onError(new PPError<PaymentErrors>(errorCode, message));
	}
	@Override
	public boolean hasCardData()
	{
		synchronized(this) // These are not guaranteed to be synchronized by the caller
		{
			return cardData != null;
		}
	}

	/**
	 * validate the payment request and bail if it is invalid
	 */
	public boolean failInvalidPayment(PaymentType paymentType,
								   DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler)
	{
		// paymentType is not CardReader AND State is not NeedPaymentType, then fail payment with Bad State.
		if (paymentType != PaymentType.CardReader && state != PaymentState.NeedPaymentType)
		{
			// Exempting CardReader lets a reader payment start after a swipe has moved the state
			// to PaymentTypeAvailable. Every other type must come straight from a begin call.
			this.failPayment(responseHandler, PaymentErrors.BadConfiguration);
			SdkLog.warnLocal(PPSDKCORE_LOG_TAG, "Payment failing - Bad State");
			return true;
		}

		// A null invoice also lands here, for example after beginPayment with a non-InvoiceImpl
		// argument, and is reported as EmptyShoppingCart.
		if (activeInvoice == null  || activeInvoice.getItems().size() <= 0)
		{
			this.failPayment(responseHandler, PaymentErrors.EmptyShoppingCart);
			SdkLog.warnLocal(PPSDKCORE_LOG_TAG, "Payment failing - empty shopping cart");
			return true;
		}
			
		// Make sure they are not charging zero value transactions.
		if (activeInvoice.getItems().size() == 1 && 
				activeInvoice.getItems().get(0).getPrice().compareTo(BigDecimal.ZERO) == 0)
		{
			// Only a lone zero-priced item is refused. Example: one item at 0.00 fails because
			// compareTo ignores scale, but two items at 0.00, or 0.00 plus 5.00, pass this check.
			this.failPayment(responseHandler, PaymentErrors.EmptyShoppingCart, "There's only one item " +
					"and it has zero value.  Can't process payment.");
			SdkLog.warnLocal(PPSDKCORE_LOG_TAG, "Payment failing - shopping cart has one item and it has zero value" );
			return true;
		}

		// Make sure they did a beginPayment.
		if (activeInvoice == null)
		{
			this.failPayment(responseHandler, PaymentErrors.BadConfiguration, "Did you call beginPayment?");
			SdkLog.warnLocal(PPSDKCORE_LOG_TAG, "Payment failing - No invoice available");
			return true;
		}

		// Prevent over limit charges
		Merchant merchant = SDKCore.getMerchant();
		// Limits apply only when both a merchant and its limits are known, and only to reader or
		// keyed card payments; cash, cheque and checked-in payments skip them.
		if (null != merchant)
		{
			PaymentLimits limits = merchant.getPaymentLimits();
			if ((null != limits) && 
					(paymentType == PaymentType.CardReader || 
					paymentType == PaymentType.UnencryptedCreditCard))	
			{
				BigDecimal grandTotal = activeInvoice.getGrandTotal();
				BigDecimal min = limits.getMinCardChargeAllowed();
				BigDecimal max = limits.getMaxCardChargeAllowed();

				if (min != null)
				{
					// Only totals strictly below the minimum fail. Example: with a minimum of
					// 1.00, a total of 0.50 fails and exactly 1.00 passes.
					if (grandTotal.compareTo(min) < 0)
					{
						String errorText = "Attempted to charge less than limit.  Amount: " + grandTotal + "  Min Limit in Merchant.getPaymentLimits().getMinCardChargeAllowed(): " + min;
						this.failPayment(responseHandler, PaymentErrors.BadConfiguration, errorText);
						SdkLog.warnLocal(PPSDKCORE_LOG_TAG, errorText);
						return true;
					}
				}
				if (max != null)
				{
					// Only totals strictly above the maximum fail. Example: with a maximum of
					// 500.00, a total of 500.00 passes and 500.01 fails.
					if (grandTotal.compareTo(max) > 0)
					{
						// Every over-limit attempt bumps the invoice version, and every one is rejected.
						int version = activeInvoice.getVersion();
						activeInvoice.setVersion(version + 1);
						String errorText = "Attempted to charge over the limit.  Amount: " + grandTotal + "  Max Limit in Merchant.getPaymentLimits().getMaxCardChargeAllowed(): " + max;
						this.failPayment(responseHandler, PaymentErrors.BadConfiguration, errorText);
						SdkLog.warnLocal(PPSDKCORE_LOG_TAG, errorText);
						return true;
					}
				}
			}
		}
		// False lets the caller continue. Every true return has already reset the payment and
		// reported through failPayment.
		return false;
	}

	@Override
	public void authorizePayment(PaymentType paymentType,
								 TransactionController handler,
								 DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> resp)
	{
		// The whole body runs under the lock, including startAuthorization, so reader callbacks
		// that need the lock wait until the invoice save or backend request has been issued.
		SdkLog.debug(PPSDKCORE_LOG_TAG, "authorizePayment entry - paymentType: " + paymentType.toString());

		synchronized(this) // These are not guaranteed to be synchronized by the caller
		{
			// Recorded before validation so that failures report to this caller. checkedInClient
			// is cleared but cardData is kept, so a card swiped earlier becomes the card charged.
			this.responseHandler = resp;
			this.paymentType = paymentType;
			checkedInClient = null;

			// Checked before failInvalidPayment, so ignoring readers gives BadConfiguration even
			// for a valid cart.
			if(ignoreHardwareReaders && paymentType == PaymentType.CardReader){
				this.failPayment(responseHandler, PaymentErrors.BadConfiguration);
				return;
			}

			if (this.failInvalidPayment(paymentType, resp))
				return;

			// Assigned only after validation passes, so a rejected call leaves the previous
			// controller in place.
			transactionController = handler;
			if (this.paymentType == PaymentType.CardReader)
			{
				// If no swipe has stored cardData, processPaymentWithBackend later fails the
				// payment with NoPaymentInfoPresent. This happens directly when there is no
				// controller, or when the callout continues without a card.
				if (hasAvailableReaders() == false) {
					this.failPayment(responseHandler, PaymentErrors.NoDeviceForCardPresentPayment);
				}
				else
				{
					this.startAuthorization();
				}
			}
			else if (this.paymentType == PaymentType.Cash)
			{
				// The payment method chosen here selects the service call in
				// doMerchantTakePayment, because cash and cheque payments carry neither a card nor
				// a client.
				activeInvoice.setPaymentMethod(PaymentMethod.CASH);
				this.startAuthorization();
			}
			else if (this.paymentType == PaymentType.Cheque)
			{
				activeInvoice.setPaymentMethod(PaymentMethod.CHECK);
				this.startAuthorization();
			}
			else
			{
				// UnencryptedCreditCard and CheckedInPayment have their own overloads; through
				// this one they fail with NotYetImplemented.
				failPayment(resp, PaymentErrors.NotYetImplemented);
			}
		}
	}
	private void startTimeout(){
		timer = new Timer();
		// Schedules one TimeoutTask after TIMEOUT_MILLIS, 30000 ms or 30 seconds, on a new Timer
		// thread.
		timer.schedule(new TimeoutTask(), TIMEOUT_MILLIS);
	}
	private synchronized void cancelTimeout(){
		// A cancelled Timer cannot accept new tasks, so the field is nulled and the next
		// startTimeout builds a fresh one; purge drops the cancelled tasks.
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	private void onTimeout(){
		// Ends the payment with TimeoutWaitingForSwipe. postError resets the state and clears the
		// data on the timer thread, and the error itself is delivered on the main looper.
		postErrorCode(PaymentErrors.TimeoutWaitingForSwipe);
	}

	/**
	 * Shared step for all authorize overloads: it enters AuthorizingPayment, announces
	 * ProcessingPayment, then either saves the invoice for the controller's callout or goes
	 * straight to the backend.
	 */
	private void startAuthorization() {
		setState(PaymentState.AuthorizingPayment);
		this.postEvent(PaymentEventType.ProcessingPayment);
		emitPreAuthorizeCallout(activeInvoice, cardData);
	}

	@Override
	public void authorizePayment(SecureCreditCard cardData,
								 TransactionController handler,
								 DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> resp)
	{
		SdkLog.debug(PPSDKCORE_LOG_TAG, "authorizePayment entry with card data");
		synchronized(this) // These are not guaranteed to be synchronized by the caller
		{
			this.responseHandler = resp;
			// The card given here replaces any swiped card. Card limits still apply because the
			// type is UnencryptedCreditCard.
			this.paymentType = PaymentType.UnencryptedCreditCard;
			this.cardData = cardData;
			this.checkedInClient = null;

			if (this.failInvalidPayment(PaymentType.UnencryptedCreditCard, resp))
				return;

			this.transactionController = handler;
			// activeInvoice is non-null here because failInvalidPayment returned false.
			activeInvoice.setPaymentMethod(PaymentMethod.CREDITCARD);
			this.startAuthorization();
		}
	}
	@Override
	public void authorizePayment(CheckedInClient checkedInClient,
								 TransactionController handler,
								 DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> resp)
	{
		SdkLog.debug(PPSDKCORE_LOG_TAG, "authorizePayment entry with Checked In Client   ClientId:" + checkedInClient.getCheckInId());
		synchronized(this) // These are not guaranteed to be synchronized by the caller
		{
			this.responseHandler = resp;
			this.paymentType = PaymentType.CheckedInPayment;
			this.checkedInClient = checkedInClient;
			// cardData is cleared because doMerchantTakePayment prefers a card over a client;
			// otherwise a swiped card would be charged instead of the token.
			this.cardData = null;

			if (this.failInvalidPayment(PaymentType.CheckedInPayment, resp))
				return;

			this.transactionController = handler;
			activeInvoice.setPaymentMethod(PaymentMethod.CHECKIN);
			this.startAuthorization();
		}
	}

	/**
	 * Leaves state, readerType, paymentType, transactionController and ignoreHardwareReaders
	 * untouched. Terminal paths pair it with setState(NotDoingPayment), and the begin calls use it
	 * to drop the previous payment.
	 */
	private void clearPaymentData()
	{
		// OK, we're done.
		SdkLog.error(TAG, "Clearing payment data!!!!");
		activeInvoice = null;
		responseHandler = null;
		cardData = null;
		signature = null;
		checkedInClient = null;
		transactionRecord = null;
	}
	/**
	 * Bound to the main looper, so every notifier, event and callout runs on the application's
	 * main thread. It is built during instance construction.
	 */
	final Handler mainHandler = new Handler(SDKCore.getContext().getMainLooper());

	/** 
	 * Dispatches an error on the application thread
	 *
	 */
	private class ErrorNotifier implements Runnable {
		PPError<PaymentErrors> error;
		DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> handler;
		@Override
		public void run() {
			// The handler captured at post time still receives the error after clearPaymentData
			// has nulled the field. If the captured handler is null, the error is dropped.
			if(null != handler){
				handler.onError(error);
			}
		}
		public ErrorNotifier(PPError<PaymentErrors> error, DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> handler){
			this.error = error;
			this.handler = handler;
		}
	}

	/** 
	 * Dispatches a successful event from the card reader.
	 *
	 */
	private class ReaderSuccessNotifier implements Runnable {
		private TransactionRecord record;
		private ReaderTypes readerType;
		@Override
		public void run() {
			PaymentResponseImpl successResponse = new PaymentResponseImpl(record);
			// responseHandler is read when this runs, not when it was posted.
			responseHandler.onSuccess(successResponse);

			SdkLog.debug(PPSDKCORE_LOG_TAG, "Reader Type : " + readerType);
			// A chip-and-pin payment stays open because failInvalidFinalize requires
			// WaitingForSignature for that reader. Any other reader type, or none, ends the
			// payment here.
			if(readerType != ReaderTypes.ChipAndPinReader){   //DO NOT reset the state for ChipAndPin transactions.
				setState(PaymentState.NotDoingPayment);
				clearPaymentData();
			}
		}
		public ReaderSuccessNotifier(TransactionRecord record, ReaderTypes readerType){
			this.record = record;
			this.readerType = readerType;
		}
	}	
	/** 
	 * Dispatches a successful event on the application thread
	 *
	 */
	private class SuccessNotifier implements Runnable {
		private TransactionRecord record;
		@Override
		public void run() {
			// Used when finalizing succeeds; after notifying, it always ends the payment.
			PaymentResponseImpl successResponse = new PaymentResponseImpl(record);
			responseHandler.onSuccess(successResponse);
			setState(PaymentState.NotDoingPayment);
			clearPaymentData();
		}
		public SuccessNotifier(TransactionRecord record){
			this.record = record;
		}
	}
	private void postError(PPError<PaymentErrors> error){
		// The notifier is queued first but runs later on the main looper, while the reset and
		// clear happen at once on the calling thread. The notifier has already captured the
		// handler, so the clear does not lose it.
		ErrorNotifier notifier = new ErrorNotifier(error, responseHandler);
		mainHandler.post(notifier);
		setState(PaymentState.NotDoingPayment);
		clearPaymentData();
	}
	private void postErrorCode(PaymentErrors error){
		this.postError(new PPError<PaymentErrors>(error));
	}
	private void postReaderSuccess(TransactionRecord record){
		SdkLog.debug(TAG, "asyncAuthorizePaymentCompleteSuccess : ReaderType: " + readerType);
		// readerType is captured now. The record is null when the controller stopped the
		// pre-authorize callout, and the handler then receives a response without a record.
		ReaderSuccessNotifier success = new ReaderSuccessNotifier(record, readerType);
		mainHandler.post(success);
	}
	private void postSuccess(TransactionRecord record){
		SuccessNotifier success = new SuccessNotifier(record);
		mainHandler.post(success);
	}

	/**
	 * Stores the encoded signature for the current payment.
	 * @param signatureBitmap the Bitmap containing the graphical signature
	 */
	@Override
	public void provideSignature(Bitmap signatureBitmap)
	{
		SdkLog.debug(TAG, "provideSignature entry");
		synchronized (this)
		{
			signature = encodeSignature(signatureBitmap);
		}
	}
	/**
	 * Stores the encoded signature for the current payment.
	 * @param signatureBitmap the Bitmap containing the graphical signature
	 * @param timestamp the timestamp of the signature event
	 */
	@Override
	public void provideSignature(Bitmap signatureBitmap, long timestamp)
	{
		SdkLog.debug(TAG, "provideSignature 2 entry");
		synchronized (this)
		{
			signature = encodeSignature(signatureBitmap);
		}
	}

	/**
	 * Draws the signature onto an opaque ARGB_8888 bitmap of the same size, compresses it as JPEG
	 * at quality 100 and Base64-encodes it with DEFAULT flags, which include line breaks.
	 */
	private String encodeSignature(Bitmap signatureBitmap) {

		// The signature is drawn over a white background (JPEG has no transparency).
		Bitmap bitmap = Bitmap.createBitmap(signatureBitmap.getWidth(), signatureBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Paint paint = new Paint(Paint.DITHER_FLAG);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(signatureBitmap, 0, 0, paint);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);

		return Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
	}


	/**
	 * The authorization attempt failed, so let's do it again.
	 */
	private void retryAuthorization()
	{
		// Repeats the pre-authorize path with the current invoice and card, without changing the
		// state.
		emitPreAuthorizeCallout(activeInvoice, cardData);
	}

	/**
	 * Saves the invoice with the backend and, once that succeeds, takes the payment.
	 */
	private void processPaymentWithBackend()
	{
		SdkLog.debug(TAG, "processPaymentWithBackend entry");
		// A payment needs a source: a card, a checked-in client, or the cash and cheque types that
		// need neither. Example: a CardReader payment with no swipe has all three missing and ends
		// with NoPaymentInfoPresent.
		if (cardData == null && (checkedInClient == null) && paymentType != PaymentType.Cash && paymentType != PaymentType.Cheque)
		{		
			this.postError(new PPError<PaymentErrors>(PaymentErrors.NoPaymentInfoPresent, "No payment information provided in order to take a payment."));
			SdkLog.logRemote(SdkLog.LogLevel.Warning, "TransctionManagerImpl", 0, "processPaymentWithBackend",
							 "", 0, "Attempted payment with no card data nor checked-in client info. ");
			return;
		}

		// On the callout path the state is already AuthorizingPayment; setting it again repeats
		// the magnetic-reader disarm and the ProcessingPayment event.
		setState(PaymentState.AuthorizingPayment);
		this.postEvent(PaymentEventType.ProcessingPayment);
		String invoiceID = activeInvoice.getId();
		SdkLog.debug(TAG, "invoiceId: " + invoiceID);
		// Saves before charging, so the charge uses the server's invoice id. On the callout path
		// the invoice was already saved once, and it is saved again here.
		InvoiceServiceImpl.getInstance().saveInvoice(
				activeInvoice, new ResultCallback<InvoiceSaveResult>() {
					@Override
					public void onResult(InvoiceSaveResult invoiceSaveResult) {

						// Only a reply with an invoice id counts as saved. The server's values
						// overwrite the local ones, and serverTotal is only logged, never
						// compared.
						if (null != invoiceSaveResult && invoiceSaveResult.getInvoiceId() != null) {
								activeInvoice.setId(invoiceSaveResult.getInvoiceId());
								activeInvoice.setRedirectUrl(invoiceSaveResult.getInvoiceNumber());
								activeInvoice.setApprovalUrl(invoiceSaveResult.getInvoiceUrl());

								double serverTotal = invoiceSaveResult.getAmount();
								SdkLog.debug(TAG, "onUpdateInvoice: serverTotal: " + serverTotal + "local total: " + activeInvoice.getGrandTotal());

								// A payment refused before any request ends the payment at once.
								doMerchantTakePayment();
							}else {
								// The invoice save failed.
								ServiceException baseEx = getErrors().get(0);
								SdkLog.error("Invoice", "Invoice update failure!");
								PPError<PaymentErrors> publicPaymentError = toPPError(baseEx);
								// markFailed must come before postError, which clears
								// activeInvoice.
								activeInvoice.markFailed();
								postError(publicPaymentError);
							}
					}
				});
	}
	private boolean isSameInvoice(Invoice invoice){
		synchronized(this){
			// doMerchantTakePayment passes activeInvoice itself, so this is false only once the
			// payment has been cancelled or ended and the invoice is null.
			return (null != activeInvoice && activeInvoice.getId().equals(invoice.getId()));
		}
	}
	private void doMerchantTakePayment()
	{
		SdkLog.debug(TAG, "doMerchantTakePayment entry");
		PaymentApi service = TransactionServiceImpl.getInstance();

		SecureCreditCard creditCard = null;
		CheckedInClient client = null;

		String mySignature = null;

		// Copies the card or client and the signature under the lock, so the request uses a fixed
		// snapshot even if a later swipe or clear changes the fields. A card takes precedence over
		// a client.
		synchronized (this)
		{
			if(cardData != null)
				creditCard = cardData.copy();
			else if(checkedInClient != null)
				client = checkedInClient.copy();
			mySignature = signature;
		}

		// If the payment was cleared in the meantime, no request is sent and the caller gets no
		// callback.
		if(isSameInvoice(activeInvoice)){

			ResultCallback<TransactionRecord> response = new ResultCallback<TransactionRecord>() {
				@Override
				public void onResult(TransactionRecord result) {

					if (null != result)
					{
						SdkLog.debug(TAG, "doMerchantTakePayment Success");

						// With an auth code present, the reader has to confirm that the payment may be captured.
						if(StringUtils.isNotEmpty(result.getAuthCode())){
							SdkLog.debug(TAG, "we have an auth code : " + result.getAuthCode());
							// Kept so that a TransactionDeclined reader event can void this
							// charge.
							transactionRecord = result;
							CardReaderManagerImpl cardMgr = (CardReaderManagerImpl)CardReaderManagerImpl.getInstance();
							// The reader's approve or decline event then moves the state on from
							// ConfirmingAuthorization.
							cardMgr.sendBytes(StringUtils.formatAuthCode(result.getAuthCode()).getBytes());

							setState(PaymentState.ConfirmingAuthorization);
							SdkLog.debug(TAG, "ConfirmingAuthorization");
						}
						else {
							// Without an auth code, the charge goes straight to the signature
							// step.
							setState(PaymentState.WaitingForSignature);
							SdkLog.debug(TAG, "WaitingForSignature");
						}

						// The card is attached because failInvalidFinalize refuses a record with
						// no card.
						if(cardData != null)
							((TransactionRecordImpl)result).setSecureCreditCard(cardData.copy());

						// authFailed false: with a controller a PostAuthorize callout is posted;
						// without one the record goes straight to postReaderSuccess.
						emitPostAuthorizeCallout(false, result);

					}
					else
					{
						SdkLog.error(TAG, "doMerchantTakePayment FAILED");
						PPError<PaymentErrors> publicPaymentError = null;

						// Only the first service error is mapped; with no errors the result is
						// ServerError with the text "unknown error".
						List<ServiceException> baseExList = getErrors();
						if (baseExList != null && baseExList.size() > 0)
						{
							ServiceException baseEx = getErrors().get(0);
							publicPaymentError = toPPError(baseEx);
						}
						else
						{
							publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
						}

						// authFailed true: with a controller the PostAuthorize callout posts the
						// error; without one postError does.
						emitPostAuthorizeErrorCallout(true, publicPaymentError);
					}
				}
			};

			// Exactly one request is chosen from the snapshot: the card, then the client token,
			// then the invoice's payment method. If none applies, no request is sent and no
			// callback follows.
			try {
			//If the credit card is not null then is card reader use case or main sdk use case.
			if (creditCard != null)
				service.chargeCard(activeInvoice, creditCard, mySignature, response);
			else if(client != null)
				service.payWithToken(activeInvoice, client.getCheckInId(), mySignature, response);
			else if(activeInvoice.getPaymentMethod() == PaymentMethod.CASH)
				service.payWithCash(activeInvoice, mySignature, response);
			else if(activeInvoice.getPaymentMethod() == PaymentMethod.CHECK)
				service.payWithCheck(activeInvoice, mySignature, response);
			} catch (ServiceException unsupported) {
				// A payment the credentials' auth method does not support is refused before any request.
				response.addError(unsupported);
				// Marking the callback failed and calling onResult(null) takes the same failure
				// branch as a server error, so the exception reaches the caller as a mapped
				// payment error.
				response.setSuccess(false);
				response.onResult(null);
			}
		}
		else{
			SdkLog.debug(TAG, "doMerchantTakePayment - tried to take payment on a canceled transaction.  Ignoring request.");
		}
	}

	/** Looks at the detailed service exception and tries to map it to the appropriate public error
	  */
	public PaymentErrors convertServiceError(ServiceException baseEx)
	{
		// Mapping: no details gives InvalidOperation; UnparsableServerError gives ServerError;
		// ConnectError or AirplaneModeError gives NetworkError; SocketTimeoutError gives
		// NetworkTimeout. Anything else stays Unknown and is logged locally and remotely with its
		// code and long message.
		String errorCode = baseEx.getErrorCode();
		ErrorType error = baseEx.getErrorDetails();
		PaymentErrors retVal = com.paypal.merchant.sdk.TransactionManager.PaymentErrors.Unknown;
		
		if (error == null ) 
		{
			retVal = com.paypal.merchant.sdk.TransactionManager.PaymentErrors.InvalidOperation;
		}
		else if (error == ErrorType.UnparsableServerError) {
			retVal = com.paypal.merchant.sdk.TransactionManager.PaymentErrors.ServerError;
		}
		else if ( error == ErrorType.ConnectError ||
				error == ErrorType.AirplaneModeError ) 
		{
			retVal = com.paypal.merchant.sdk.TransactionManager.PaymentErrors.NetworkError;
		}
		else if (error == ErrorType.SocketTimeoutError) 
		{
			retVal = com.paypal.merchant.sdk.TransactionManager.PaymentErrors.NetworkTimeout;
		}
		else {
			String details = "Unmapped error  errorCode: " + errorCode + " details: " + baseEx.getLongMessage();
			
			SdkLog.logRemote(SdkLog.LogLevel.Warning, this.getClass().getName(), 0, "convertDetailedServiceErrorToPublicError", "", 0, details);
			
			String logMessage = "An unknown error?   FIXME.  Assign this error to a specific PaymentError type : " + errorCode + " fullinfo: " + baseEx.getLongMessage();
			SdkLog.error(TAG, logMessage);
		}

		return retVal;
	}
	/**
	 * @param transactionRecord the TransactionRecord to perform the operation on
	 * @param amount the amount to refund
	 * @param resp the response callback to receive the result
	 */
	@Override
	public void doRefund(final TransactionRecord transactionRecord, 
			BigDecimal amount, 
			final DefaultResponseHandler<TransactionRecord, PPError<BasicErrors>> resp)
	{
		// Does not read or change payment state, so it works with or without an active payment.
		// Success means a reply with a transaction id; any other reply becomes BasicErrors.Unknown
		// "Refund failed", with no service detail.
		SdkLog.debug(TAG, "doRefund entry");
		PaymentApi service = TransactionServiceImpl.getInstance();
		ResultCallback<TransactionRecord> callback = new ResultCallback<TransactionRecord>() 
		{
			@Override
			public void onResult(final TransactionRecord response)
			{
				if (null != response && response.getTransactionId() != null)
				{
					SdkLog.debug(TAG, "Refund success");
					resp.onSuccess(response);
				}
				else
				{
					SdkLog.debug(TAG, "Refund failed");
					PPError<BasicErrors> refundErr = new PPError<BasicErrors>(BasicErrors.Unknown, "Refund failed");
					resp.onError(refundErr);
				}
			}
		};
		service.refundTransaction(transactionRecord.getTransactionId(), amount, callback);
	}

	@Override
	public void checkRefundEligibility(SecureCreditCard cardData,
									   final TransactionRecord record,
									   final DefaultResponseHandler<Boolean, PPError<BasicErrors>> resp)
	{
		// The emv strings only feed the length log; the request sends the whole card and the
		// record's invoice id.
		String recordEmv = record.getSecureCreditCard().getSecureData().optString("emv");
		String cardEmv = cardData.getSecureData().optString("emv");
		SdkLog.debug("tag", "card1 emv length " + cardEmv.length() + "   card2 emv length " + recordEmv.length());
		PaymentApi service = TransactionServiceImpl.getInstance();
		ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean response) {
				// The callback's success flag decides the outcome, so a successful reply passes
				// its Boolean, true or false, to onSuccess. A failure uses the first error's
				// message when one exists.
				if (isSuccess()) {
					resp.onSuccess(response);
				} else {
					resp.onError(new PPError<BasicErrors>(BasicErrors.Unknown, hasErrors() ? getErrors().get(0).getMessage() : "Refund eligibility unknown"));
				}
			}
		};
		service.checkRefundEligibility(cardData, record.getPayPalInvoiceId(), callback);
	}

	/**
	 * Registers a listener for payment events.
	 */
	@Override
	public void registerListener(TransactionListener listener) {
		SdkLog.debug(TAG, "registerListener");
		// A null listener is ignored and a listener already present is not added again, so each
		// listener receives each event once.
		if (null == listener) {
			return;
		} else if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}
	/**
	 * Unregister a listener which was registered previously.
	 */
	@Override
	public void unregisterListener(TransactionListener listener) {
		SdkLog.debug(TAG, "unregisterListener");		
		// A null listener, or one not registered, is ignored.
		if (null == listener) {
			return;
		} else if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#cancelPayment()
	 */
	@Override
	public PPError<CancelPaymentErrors> cancelPayment() 
	{
		SdkLog.debug(TAG, "cancelPayment");
		synchronized(this) 
		{
			// Cancelling is allowed only before authorization starts: NeedPaymentType,
			// UserDecisionRequired or PaymentTypeAvailable. When idle, or in AuthorizingPayment or
			// later, it returns IllegalState and changes nothing.
			if (state != PaymentState.NeedPaymentType && 
					state != PaymentState.UserDecisionRequired &&
					state != PaymentState.PaymentTypeAvailable)
			{
				SdkLog.error(TAG, "Cancelling payment at a bad state :" + state);
				return new PPError<CancelPaymentErrors>(CancelPaymentErrors.IllegalState);
			}
			else 
			{
				SdkLog.error(TAG, "Cancelling payment");
				// setState posts Idle and disarms the reader; no response handler is called. The
				// outcome comes back as a PPError carrying Success.
				setState(PaymentState.NotDoingPayment);
				clearPaymentData();
				return new PPError<CancelPaymentErrors>(CancelPaymentErrors.Success);
			}
		}
	}

	
	/** 
	 * Dispatches a payment event to the registered listeners
	 *
	 */
	private class EventDispatcher implements Runnable {
		PaymentEventType type;
		@Override
		public void run() {
			// One event object is shared by all listeners, which the loop walks in registration
			// order on the main thread.
			PaymentEventImpl event = new PaymentEventImpl(type);
			for(Iterator<TransactionListener> iter = listeners.iterator(); iter.hasNext();){
				TransactionListener listener = iter.next();
				listener.onPaymentEvent(event);
			}
		}
		public EventDispatcher(PaymentEventType type){
			this.type = type;
		}
	}
	/**
	 * Private container for the event details
	 * 
	 *
	 */
	private class PaymentEventImpl implements PaymentEvent
	{
		PaymentEventType type;

		@Override
		public com.paypal.merchant.sdk.TransactionListener.PaymentEventType getEventType() {
			return type;
		}
		public PaymentEventImpl(com.paypal.merchant.sdk.TransactionListener.PaymentEventType type){
			this.type = type;
		}
	}
	/**
	 * Events always arrive later on the main looper, after the posting call returns. Events posted
	 * from one thread keep their order.
	 */
	private void postEvent(PaymentEventType type){
		EventDispatcher dispatcher = new EventDispatcher(type);
		mainHandler.post(dispatcher);
	}
	//**************************************************************
	// Methods to inform a Reader has been connected or disconnected
	//**************************************************************
	/**
	 * 
	 * @param readerType - the specific reader type attached
	 */
	@Override
	public void onPaymentReaderConnected(ReaderTypes readerType, ReaderConnectionTypes readerConnectionTypes)
	{
		SdkLog.debug(TAG, "TransactionmanagerImpl::onPaymentReaderConnected : " + readerType);
		// Only the most recently connected type is remembered; the connection type is ignored.
		this.readerType = readerType;
		
	}

	/**
	 * Called when a reader disconnects
	 */
	@Override
	public void onPaymentReaderDisconnected(ReaderTypes readerType)
	{
		SdkLog.debug(TAG, "TransactionmanagerImpl::onPaymentReaderDisconnected");
		// Cleared only when the type matches, so disconnecting an older reader does not erase a
		// newer one.
		if (this.readerType == readerType)
			this.readerType = null;
	}
	@Override
	public void setIgnoreHardwareReaders(boolean toIgnore) {
		SdkLog.debug(TAG, "TransactionmanagerImpl::setIgnoreHardwareReaders   toIgnore: "+ toIgnore);
		synchronized (this) 
		{
			// Applied only while idle; during a payment the call is silently ignored. Registration
			// changes only on a real transition, so setting the same value twice does not register
			// twice.
			if(state == PaymentState.NotDoingPayment){
				boolean oldIgnoreHardwareReaders = ignoreHardwareReaders;
				ignoreHardwareReaders = toIgnore;
				if(!oldIgnoreHardwareReaders && ignoreHardwareReaders){
					unregisterReaderListener();
				}
				else if(oldIgnoreHardwareReaders && !ignoreHardwareReaders){
					registerReaderListener();
				}
			}
		}
	}
	@Override
	public boolean getIgnoreHardwareReaders() {
		synchronized (this) 
		{
			return ignoreHardwareReaders;
		}
	}

	public void onPaymentReaderError(PPError<CardErrors> error){
		// Reader errors are only logged; the payment continues.
		SdkLog.debug(TAG, "onPaymentReaderError");
	}

	@Override
	public void onCardReadSuccess(SecureCreditCard card){
		SdkLog.warnLocal(TAG, "Swipe Success");

		synchronized (this)
		{
			// A swipe stores the card and moves to PaymentTypeAvailable, a state that CardReader
			// authorization and cancelPayment both accept; the charge itself is not started here.
			cardData = card;
			setState(PaymentState.PaymentTypeAvailable);
		}
	}
	public void onSwipeFailed(PPError<CardErrors> error) {
		// Only logged; the payment stays in its current state.
		SdkLog.warnLocal(TAG, "Swipe Failed: " + error.getDetailedMessage());
	}
	@Override
	public void onCardReadFailed(PPError<CardErrors> error){
		SdkLog.debug("PayPal", "onPaymentReaderError");
	}


	private PPError<PaymentErrors> errorFromResponse(BaseResponse resp) {
		// Requires a response that has errors, or the assertion throws; only the first error is
		// mapped.
		Assert.assertTrue(resp.hasErrors());
		ServiceException baseEx = resp.getErrors().get(0);
		PaymentErrors perr = convertServiceError(baseEx);
		return new PPError<PaymentErrors>(perr, baseEx.getMessage());
	}

	/*
	 * Maps a service exception to a public payment error.
	 */
	private PPError<PaymentErrors> toPPError(ServiceException baseEx){
		// The service message text is kept while the code is replaced by the mapped payment error.
		Assert.assertNotNull(baseEx);
		PaymentErrors perr = convertServiceError(baseEx);
		return new PPError<PaymentErrors>(perr, baseEx.getMessage());
	}

	/**
	 * 
	 * @param event the card reader event
	 */
	@Override
	public void onCardReaderEvent(PPError<CardReaderEvents> event) {
		SdkLog.debug(TAG, "TransactionmanagerImpl::onPeripheralEvent   event: " + event.toString());
		CardReaderEvents command = event.getErrorCode();
		switch(command)
		{
		case TransactionApproved:
			SdkLog.debug(TAG, "Transaction Approved!!");
			// Approval ends the reader wait and enters WaitingForSignature, the state
			// finalizePayment requires for a chip-and-pin reader.
			setState(PaymentState.WaitingForSignature);
			setWaitingForAuthorization(false);
			break;
		case TransactionDeclined:
			SdkLog.debug(TAG, "Transaction Declined by the terminal!!");
			// The charge whose auth code went to the reader is voided, and voidTransaction ends
			// the payment with an error either way. Without a record, only the reader wait is
			// cancelled and the state is unchanged.
			if(transactionRecord!=null){
				SdkLog.debug(TAG, "Txn Record : " + transactionRecord.getPayPalInvoiceId());
				voidTransaction(transactionRecord);
			}
			else{
				SdkLog.debug(TAG, "NULL TXN RECORD");
			}
			setWaitingForAuthorization(false);
			break;
		case DecisionRequired:
			// From UserDecisionRequired, cancelPayment is still allowed.
			setState(PaymentState.UserDecisionRequired);
			break;
		default:
			break;
		}

	}

	public class PaymentResponseImpl implements TransactionManager.PaymentResponse
	{
		/**
		 * May be null when the pre-authorize callout did not continue.
		 */
		TransactionRecord record;

		public PaymentResponseImpl(TransactionRecord record)
		{
			this.record = record;
		}

		@Override
		public TransactionRecord getTransactionRecord()
		{
			return record;
		}
	}

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#serializeTransactionRecord(com.paypal.merchant.sdk.domain.TransactionRecord)
	 */
	@Override
	public String serializeTransactionRecord(TransactionRecord record)
	{
		SdkLog.debug("PayPal", "serializeTransactionRecord");
		String retVal = null;
		// Java-serializes the record and Base64-encodes it with DEFAULT flags. A null record gives
		// null, and so does any IOException, including NotSerializableException for a field that
		// cannot be serialized.
		if (null != record)
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream objectOut = new ObjectOutputStream(out);
				objectOut.writeObject(record);
				objectOut.flush();
				objectOut.close();

				byte[] retArray = out.toByteArray();
				retArray = Base64.encode(retArray, Base64.DEFAULT);
				retVal  = new String(retArray);
			}
			catch (IOException ex)
			{
				SdkLog.error("TransactionRecordSerialization", "IO exception during serialization");
			}
		}
		return retVal;
	}

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.TransactionManager#reconstructTransactionRecord(java.lang.String)
	 */
	@Override
	public TransactionRecord reconstructTransactionRecord(String serializedRepresentation)
	{
		SdkLog.debug("PayPal", "reconstructTransactionRecord");
		TransactionRecord retVal = null;

		try
		{
			// Reverses serializeTransactionRecord. A stream failure or an unknown class is logged
			// and gives null, while a null string, invalid Base64 or an object that is not a
			// TransactionRecord still throws.
			byte[] decodable = serializedRepresentation.getBytes();
			decodable = Base64.decode(decodable, Base64.DEFAULT);
			ByteArrayInputStream in = new ByteArrayInputStream(decodable);
			ObjectInputStream objectIn = new ObjectInputStream(in);
			retVal = (TransactionRecord) objectIn.readObject();
		}
		catch (IOException ex)
		{
			SdkLog.error("TransactionRecordSerialization", "IO exception during reconstruction");
		}
		catch (ClassNotFoundException ex)
		{
			SdkLog.error("TransactionRecordSerialization", "ClassNotFoundException during reconstruction");
		}
		return retVal;
	}

	private boolean failInvalidFinalize(TransactionRecord transactionRecord,
									 Bitmap signature,
									 DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler){
		// Checks run in order: the chip-and-pin state, then the record, then its card. Each
		// failure resets the payment and calls the given handler synchronously. Other reader
		// types, or none, may finalize in any state.
		if(readerType == ReaderTypes.ChipAndPinReader && state != PaymentState.WaitingForSignature){
			// Bad State
			this.failPayment(responseHandler, PaymentErrors.BadConfiguration, "Invalid state.");
			return true;
		}

		if (transactionRecord == null) {
			// Bad configuration
			this.failPayment(responseHandler, PaymentErrors.BadConfiguration, "No transaction record provided.");
			return true;
		}

		// doMerchantTakePayment attaches a card only when one was charged, so cash, cheque and
		// token records fail here unless they already carry a card.
		if (transactionRecord.getSecureCreditCard() == null)
		{
			// Bad configuration
			this.failPayment(responseHandler, PaymentErrors.NoPaymentInfoPresent, "No card data present in the transaction record.");
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param transactionRecord the transaction record obtained by the authorizePayment method
	 * @param signature The signature captured from the user
	 * @param responseHandler the response callback
	 */
	@Override
	public void finalizePayment(
			TransactionRecord transactionRecord, 
			Bitmap signature,
			DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler)
	{
		SdkLog.debug(TAG, "Finalize payment entry");
		// Runs before validation, so even a rejected finalize stops the reader prompt.
		setWaitingForAuthorization(false);
		synchronized(this)
		{
			if(failInvalidFinalize(transactionRecord, signature, responseHandler)) {
				SdkLog.error(TAG, "Incorrect state/input while callingx finalizePayment. Hence bailing!");
				return;
			}
			// Stored so that the success notifier, which reads the field when it runs, reaches
			// this caller.
			this.responseHandler = responseHandler;
			// A keyed card has no secure data, and so no emv.
			String emv = transactionRecord.getSecureCreditCard().getSecureData() == null ? null : transactionRecord.getSecureCreditCard().getSecureData().optString("emv");
			String sig = null;

			// Without a bitmap the request carries a null signature; the value stored by
			// provideSignature is not used here.
			if(signature != null){
				sig = encodeSignature(signature);
			}

			PaymentApi service = TransactionServiceImpl.getInstance();
			ResultCallback<TransactionRecord> myResp = new ResultCallback<TransactionRecord>()
			{
				@Override
				public void onResult(TransactionRecord result)
				{
					// Success needs a transaction id. Either outcome ends the payment, through
					// postSuccess or postError.
					if (null != result && result.getTransactionId() != null)
					{
						SdkLog.debug(TAG, "Finalize Payment success");
						postSuccess(result);
					}
					else
					{
						PPError<PaymentErrors> publicPaymentError = null;

						SdkLog.debug(TAG, "Finalize Payment failed");
						List<ServiceException> baseExList = getErrors(); 
						if (baseExList != null && baseExList.size() > 0)
						{
							ServiceException baseEx = getErrors().get(0);
							publicPaymentError = toPPError(baseEx);	
						}
						else
						{
							publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
						}

						postError(publicPaymentError);
					}		
				}
			};
			// A non-empty emv string selects EMV finalization with the Proceed action; otherwise a
			// plain capture is sent.
			if(StringUtils.isNotEmpty(emv)){
				service.finalizeEmvPayment(transactionRecord, emv, sig, EmvAction.Proceed.name(), myResp);
			}
			else{
				service.capturePayment(transactionRecord, sig, myResp);
			}

		}		
	}

	private void voidTransaction(TransactionRecord record){

		SdkLog.debug(TAG, "VOID Finalize Payment called");

		PaymentApi service = TransactionServiceImpl.getInstance();
		ResultCallback<TransactionRecord> myResp = new ResultCallback<TransactionRecord>()
		{
			@Override
			public void onResult(TransactionRecord result)
			{
				PPError<PaymentErrors> publicPaymentError = null;

				// A successful void is still reported as the error TransactionDeclined, because
				// the sale did not go through. A failed void reports the mapped service error
				// instead.
				if (isSuccess())
				{
					SdkLog.debug(TAG, "VOID Finalize Payment success");
					publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.TransactionDeclined,
																	"Transaction declined by the terminal. Successfully cancelled the payment.");
				}
				else
				{
					SdkLog.debug(TAG, "VOID Finalize Payment failed");
					List<ServiceException> baseExList = getErrors(); 
					if (baseExList != null && baseExList.size() > 0)
					{
						ServiceException baseEx = getErrors().get(0);
						publicPaymentError = toPPError(baseEx);	
					}
					else
					{
						publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
					}
				}
				postError(publicPaymentError);
			}
		};
		// The emv data and signature are sent as null with the Void action.
		service.finalizeEmvPayment(record, null, null , EmvAction.Void.name(), myResp);
	}

	@Override
	public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> choices) {}

	private void emitPreAuthorizeCallout(Invoice invoice, SecureCreditCard cardData){
		// With a controller, the invoice is saved first so the callout sees the server's ids; the
		// callout then runs on the main looper. Without a controller, the backend path runs at
		// once on the calling thread.
		if(null != transactionController){
			ResultCallback<InvoiceSaveResult> resp = new ResultCallback<InvoiceSaveResult>() {

				@Override
				public void onResult(InvoiceSaveResult invoiceSaveResult) {
					// Unlike the save in processPaymentWithBackend, this one also requires the
					// callback's success flag.
					if (isSuccess() && null != invoiceSaveResult && invoiceSaveResult.getInvoiceId() != null)
					{
						activeInvoice.setId(invoiceSaveResult.getInvoiceId());
						
						activeInvoice.setRedirectUrl(invoiceSaveResult.getInvoiceNumber());
						activeInvoice.setApprovalUrl(invoiceSaveResult.getInvoiceUrl());

						// The callout receives the invoice and card given to this method, not
						// values read later from the fields.
						AuthorizationCallout callout = new AuthorizationCallout(invoice, cardData);
						mainHandler.post(callout);

						double serverTotal = invoiceSaveResult.getAmount();
						SdkLog.debug(TAG, "onUpdateInvoice: serverTotal: " + serverTotal + "local total: " + activeInvoice.getGrandTotal());
					}
					else
					{
						List<ServiceException> baseExList = getErrors(); 
						PPError<PaymentErrors> publicPaymentError = null;
						if (baseExList != null && baseExList.size() > 0)
						{
							ServiceException baseEx = getErrors().get(0);
							publicPaymentError = toPPError(baseEx);
						}
						else
						{
							publicPaymentError = new PPError<PaymentErrors>(PaymentErrors.ServerError, "unknown error");
						}
						// markFailed precedes postError, which clears activeInvoice.
						activeInvoice.markFailed();
						postError(publicPaymentError);
					}
				}
			};

			InvoiceServiceImpl.getInstance().saveInvoice(activeInvoice, resp);
		}
		else{
			processPaymentWithBackend();
		}
	}

	private void emitPostAuthorizeCallout(boolean authFailed, TransactionRecord record){
		SdkLog.debug(TAG, "emitPostAuthorizeCallout : authfailed : " + authFailed +
					  "Transaction record : " + record);
		// Success result: posted as a PostAuthorize callout when a controller exists, otherwise
		// delivered through postReaderSuccess.
		if(null != transactionController){
			AuthorizationCallout callout = new AuthorizationCallout(authFailed, false, record);
			mainHandler.post(callout);
		}
		else{

			postReaderSuccess(record);
		}
	}
	
	private void emitPostAuthorizeErrorCallout(boolean authFailed, PPError<PaymentErrors> publicPaymentError){
		SdkLog.debug(TAG, "emitPostAuthorizeCallout : authfailed : " + authFailed +
					  "publicPaymentError : " + publicPaymentError);
		// Error result: posted as a PostAuthorize callout when a controller exists, otherwise
		// delivered through postError.
		if(null != transactionController){
			AuthorizationCallout callout = new AuthorizationCallout(authFailed, publicPaymentError);
			mainHandler.post(callout);
		}
		else{
			postError(publicPaymentError);			
		}
	}
	
	/**
	 * Runs on the main looper and calls the controller once before the charge, with a risk token,
	 * and once after the server has answered.
	 */
	private class AuthorizationCallout implements Runnable {
		CalloutType calloutType;
		private Invoice invoice;
		private SecureCardPlaceholder cardPlaceholder;
		private TransactionRecord record;
		private boolean authFailed = false;
		private boolean proceedAfterCallout = true;
		PPError<PaymentErrors> error;
		TransactionControlAction controlAction = TransactionControlAction.CONTINUE;

		@Override
		public void run() {
			switch(calloutType){
				case PreAuthorize:
					// Create the risk token right here.
					// The risk token is the payment as it will be sent, so it is made from the card itself
					// (a keyed card has no secure data for the placeholder to hold).
					String riskToken = TransactionServiceImpl.getInstance().createRiskToken((InvoiceImpl) invoice,
							TransactionManagerImpl.this.cardData, null);
					// Any action other than CONTINUE skips the charge and reports a reader success
					// with a null record. The state is reset unless the reader is chip-and-pin.
					controlAction = transactionController.onPreAuthorize(invoice, cardPlaceholder, riskToken);
					if(controlAction == TransactionControlAction.CONTINUE){
						// A placeholder with secure data becomes the card charged by the backend,
						// replacing the original card object.
						if (cardPlaceholder != null && cardPlaceholder.getSecureData() != null)
							TransactionManagerImpl.this.cardData = cardPlaceholder;
						TransactionManagerImpl.this.processPaymentWithBackend();
					}
					else{
						postReaderSuccess(null);
					}
					break;
				case PostAuthorize:
					transactionController.onPostAuthorize(!authFailed, proceedAfterCallout);
					
					if(!authFailed){
						// Success applies a payment to the invoice with a null argument and then
						// queues the reader success. Failure marks the invoice failed before
						// postError clears it.
						activeInvoice.applyPayment(null);
						postReaderSuccess(record);
						SdkLog.debug(TAG, "emitPostAuthorizeCallout : asyncAuthorizePaymentCompleteSuccess : record : " + record );
					}
					else{
						activeInvoice.markFailed();
						postError(error);
						SdkLog.debug(TAG, "emitPostAuthorizeCallout : asyncEndPaymentAttempt");
					}
					break;
			}

		}
		public AuthorizationCallout(boolean authFailed, boolean proceedAfterError,
				TransactionRecord record){
			calloutType = CalloutType.PostAuthorize;			
			this.record = record;
		}
		public AuthorizationCallout(Invoice invoice, SecureCreditCard cardData){
			calloutType = CalloutType.PreAuthorize;
			this.invoice = invoice;
			// The placeholder wraps only the card's secure data; a null card leaves it null.
			this.cardPlaceholder = cardData == null ? null : new SecureCardPlaceholder(cardData.getSecureData());
		}
		public AuthorizationCallout(boolean authFailed, PPError<PaymentErrors> error){
			// Error form of the PostAuthorize callout; run() hands the error to postError.
			this.authFailed = authFailed;
			calloutType = CalloutType.PostAuthorize;			
			this.error = error;
		}
		public TransactionRecord getRecord(){
			return this.record;
		}


	}

	/**
	 * Arms or disarms the reader manager's wait for a card; setState, onCardReaderEvent and
	 * finalizePayment call it.
	 */
	private void setWaitingForAuthorization(boolean toWait){
		if(toWait){
			CardReaderManagerImpl.getInstance().waitForAuthorization();
		}
		else{
			CardReaderManagerImpl.getInstance().cancelWaitForAuthorization();
		}
	}
}
