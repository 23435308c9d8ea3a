/*
 * Queues log messages in memory and on disk, then sends them in batches to a remote logging
 * endpoint. Callers use getInstance(), then call initialize() once with a Context. That call
 * restores persisted messages, builds the bounded main and history queues, and starts a timer that
 * runs CheckStatusTask every 30 seconds. addMessage puts every message in the history queue, and
 * also in the main queue when its level clears defaultLevel; each change rewrites that queue's
 * file through CalQueueStore. The timer task drains a batch when its conditions hold, and
 * sendBatch picks the request type from the credentials' auth method.
 */
package com.paypal.merchant.sdk.a.d.thread;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ResponseCallback;
import com.paypal.merchant.sdk.service.ResponseHolder;
import com.paypal.merchant.sdk.service.ServiceInterface;
import com.paypal.merchant.sdk.service.ServiceRequest;
import com.paypal.merchant.sdk.service.ServiceResponse;
import com.paypal.merchant.sdk.service.VolleyServiceImpl;
import com.paypal.merchant.sdk.a.d.thread.CalMessage.LogRequestBuilder;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The only instance is the one held in INSTANCE. Its queues, persistence and requestSender stay
 * null until initialize() runs, so every queueing or sending method depends on that call happening
 * first.
 */
public class CalLoggingServiceImpl implements CalLogger {
	private static final String LOGTAG = "CalLoggingService";

	/** The filename for the temporary store of cal messages. */
	public static final String MAIN_QUEUE_FILE = "CalLoggingLocalPersistence";
	/**
	 * The two cache files are only ever deleted, in initialize(). The queue files are the ones
	 * read back and rewritten.
	 */
	public static final String MAIN_CACHE_FILE = "CalLoggingLocalCache";
	public static final String HISTORY_QUEUE_FILE = "CalLoggingHistoryLocalPesistence";
	public static final String HISTORY_CACHE_FILE = "CalLoggingHistoryLocalCache";
	/** default minimum number of queued messages before a batch is sent */
	public static final int DEFAULT_BATCH_SIZE = 5;
	/** Size of our concurrent list. */
	public static final int MAIN_QUEUE_CAPACITY = 25;
	/**
	 * When a queue is full, the add methods drop its oldest message to make room. The history
	 * queue therefore keeps the newest 100 messages and the main queue the newest 25.
	 */
	public static final int HISTORY_QUEUE_CAPACITY = 100;
	/**
	 * holds value for the number of retries for failed outbound CAL messages.
	 */
	public static final int MAX_RETRY_COUNT = 3;

	/**
	 * Only gates the timer send: with it set to 10, the task waits for 10 queued messages, but
	 * each send still drains DEFAULT_BATCH_SIZE, which is 5.
	 */
	private int minimumBatchSize = DEFAULT_BATCH_SIZE;
	/**
	 * Used as both the initial delay and the period, so the first check runs 30 seconds after
	 * initialize().
	 */
	private int checkIntervalMillis = 30000;

	/**
	 * Location for message persistence.
	 */
	private CalQueueStore persistence;

	/**
	 * Logging configuration.
	 */
	protected CalConfig config = new CalConfig();
	private boolean sendInProgress = false;
	/**
	 * Timer used for scheduling the checkStatus method
	 */
	private Timer statusTimer;

	/** The context object passed to attach() */
	private Context appContext;

	// counters, atomic because they can be updated after a cal batch send
	// which is in a different thread.
	private AtomicLong bytesSent = new AtomicLong(0);
	private AtomicLong requestsSent = new AtomicLong(0);
	private AtomicLong messagesSent = new AtomicLong(0);
	// end counters

	/**
	 * Concurrent list is used since multiple threads could be adding to it
	 * simultaneously.
	 */
	protected LinkedBlockingQueue<CalMessage> mainQueue;
	/**
	 * Receives every message whatever its level; it is emptied only through drainHistoryQueue.
	 */
	protected LinkedBlockingQueue<CalMessage> historyQueue;

	private static CalLogger INSTANCE = new CalLoggingServiceImpl();
	/**
	 * Static and assigned only in initialize(), so send() and sendBatch() fail with a
	 * NullPointerException if they run before it.
	 */
	private static ServiceInterface requestSender;

	public static CalLogger getInstance() {
		return INSTANCE;
	}

	protected CalLoggingServiceImpl() {
	}

	/**
	 * Steps run in a fixed order. The context must be attached before CalQueueStore is built from
	 * appContext, and the files must be read before the queues are filled from them.
	 */
	@Override
	public void initialize(Context context) {
		// use the request sender to process our log queue
		requestSender = VolleyServiceImpl.getInstance();
		// clear any existing queue files, might be leftover from last session
		context.deleteFile(MAIN_CACHE_FILE);
		context.deleteFile(HISTORY_CACHE_FILE);
		// attach() must come before persistence is created, because the store is given appContext.
		attach(context);

		SdkLog.debug(LOGTAG, "Initializing the CalLoggingServiceImpl.");

		try {
			// prepare our local persistence queues
			persistence = new CalQueueStore(appContext);
			persistence.setPrimaryFile(MAIN_QUEUE_FILE);
			persistence.setBackupFile(HISTORY_QUEUE_FILE);
			Collection<CalMessage> existingPrimary = persistence
					.readPrimary();
			Collection<CalMessage> existingBackup = persistence
					.readBackup();

			// main queue
			mainQueue = new LinkedBlockingQueue<CalMessage>(
					MAIN_QUEUE_CAPACITY);
			// addAll on a bounded LinkedBlockingQueue throws IllegalStateException when the stored
			// messages exceed its capacity. That lands in the catch below and leaves both queues
			// empty.
			if (existingPrimary != null)
				mainQueue.addAll(existingPrimary);
			SdkLog.debug(LOGTAG,
					"Concurent queue populated for main queue.");

			// history queue for backup
			historyQueue = new LinkedBlockingQueue<CalMessage>(
					HISTORY_QUEUE_CAPACITY);
			if (existingBackup != null)
				historyQueue.addAll(existingBackup);
			SdkLog.debug(LOGTAG,
					"Concurrent queue populated for history queue.");
		} catch (Exception e) {
			// Any failure reading or restoring saved data discards all of it, and logging carries
			// on with empty queues.
			SdkLog.exception(
					LOGTAG,
					"Failure while preparing our queues with saved data ... creating empty queues instead.",
					e);
			mainQueue = new LinkedBlockingQueue<CalMessage>(
					MAIN_QUEUE_CAPACITY);
			historyQueue = new LinkedBlockingQueue<CalMessage>(
					HISTORY_QUEUE_CAPACITY);
		}

		// start our background processing timer
		statusTimer = new Timer("CheckStatusTimer");
		CheckStatusTask checkStatusTask = new CheckStatusTask();
		// Timer runs its tasks on one background thread, so the task bodies never overlap each
		// other. They do run alongside callers of addMessage.
		statusTimer.schedule(checkStatusTask, checkIntervalMillis,
				checkIntervalMillis);
	}

	/**
	 * Starts at 0 each time the class loads, so the first queued message gets 1. Messages restored
	 * from disk keep their old numbers.
	 */
	private static AtomicInteger sequenceCounter = new AtomicInteger(0);

	/**
	 * Returns the next message sequence number.
	 */
	private static int nextSequenceNumber() {
		// addAndGet returns the value after incrementing, so numbers go 1, 2, 3 and so on.
		return sequenceCounter.addAndGet(1);
	}

	/**
	 * appContext is used by hasNetwork(). The add and drain methods skip writing to disk while it
	 * is null.
	 */
	@Override
	public void attach(Context context) {
		// needed for connectivity management
		appContext = context;
	}

	@Override
	public void setConfig(CalConfig config) {
		this.config = config;
	}

	@Override
	public void setMinimumBatchSize(int minBatchSize) {
		minimumBatchSize = minBatchSize;
	}

	/**
	 * Stored only in config. addMessage sets each message's session id from
	 * config.getClientSecret(), not from this value.
	 */
	@Override
	public void setSessionId(String sessionId) {
		if (this.config != null)
			this.config.setSessionId(sessionId);
	}

	@Override
	public void setAppVersion(String version) {
		if (config != null)
			config.setAppVersion(version);
	}

	@Override
	public String getSessionId() {
		if (config != null && config.getSessionId() != null)
			return config.getSessionId();
		return null;
	}

	/**
	 * Pairs config values with message fields as written: merchant id into deviceType, user agent
	 * into dongleType, device id into modelNo. addMessage sets dongleType from the user agent
	 * again.
	 */
	@Override
	public void logClientInfo() {
		CalMessage info = new LogRequestBuilder().withActionId("ClientInfo")
				.withLevel(LogLevel.INFO).withStatus(ResultStatus.SUCCESS)
				.build();
		info.setDeviceType(config.getMerchantId());
		info.setDongleType(config.getUserAgent());
		info.setModelNo(config.getDeviceId());
		info.setOsVersion(android.os.Build.VERSION.RELEASE);
		info.setPphVersion(config.getAppVersion());
		addMessage(info);
	}

	/**
	 * Uses only the top stack frame. For example, a throwable with message "timeout" thrown in
	 * Foo.bar at Foo.java:42 gives reason "Foo: timeout\n" and details "at Foo.bar(Foo.java:42)".
	 * An empty stack trace leaves both empty, and t must not be null.
	 */
	@Override
	public void logFailure(String actionId, LogLevel level, String endpoint,
			Throwable t) {
		StringBuilder classAndReason = new StringBuilder();
		StringBuilder details = new StringBuilder();

		StackTraceElement[] strace = t.getStackTrace();
		if (strace.length > 0) {
			StackTraceElement traceline = strace[0];
			classAndReason.append(traceline.getClassName()).append(": ")
					.append(t.getMessage()).append("\n");
			details.append("at ").append(traceline.getClassName()).append(".")
					.append(traceline.getMethodName()).append("(")
					.append(traceline.getFileName()).append(":")
					.append(traceline.getLineNumber()).append(")");
		}
		addMessage(new LogRequestBuilder().withActionId(actionId)
				.withLevel(level).withStatus(ResultStatus.FAIL)
				.withReason(classAndReason.toString())
				.withDetails(details.toString()).build());
	}

	/**
	 * Chooses the parser from the response-format header or from the body. A null headers array or
	 * response throws inside the try and ends in the generic failure message.
	 */
	@Override
	public void logResponse(String url, LogLevel level, String response,
			Long duration, Header[] headers) {
		try {
			boolean isXml = false;
			// lets extract the response headers and determine if this is xml or
			// json
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase(
						"X-PAYPAL-RESPONSE-DATA-FORMAT")
						&& header.getValue().equalsIgnoreCase("XML")) {
					isXml = true;
					break;
				}
			}

			// ***convenience*** check for the xml header as well
			if (response.indexOf("?xml") > -1) {
				isXml = true;
			}

			if (isXml) {
				logXmlResponse(url, level, response, duration);
			} else {
				logJsonResponse(url, level, response, duration);
			}
		} catch (Exception e) {
			addMessage(new LogRequestBuilder().withActionId(url)
					.withLevel(LogLevel.ERROR).withStatus(ResultStatus.FAIL)
					.withReason("General exception parsing response.")
					.withData("RESPONSE: " + response).build());
		}
	}

	/**
	 * Expects a JSON object with a "responseEnvelope" whose "ack" is "Success". A missing envelope
	 * or ack throws JSONException, which is turned into an "Error parsing json." message.
	 */
	private void logJsonResponse(String url, LogLevel level, String response,
			Long duration) {
		try {
			JSONObject responseJson = new JSONObject(response);
			JSONObject jsonObject = null;
			if (!responseJson.getJSONObject("responseEnvelope")
					.getString("ack").equals("Success")) {
				jsonObject = responseJson.getJSONObject("responseEnvelope");
				// extract any error information
				JSONArray errorJsonArray = responseJson.getJSONArray("error");
				// Only the first error entry is reported. An empty "error" array throws
				// JSONException and falls to the parse-error message.
				JSONObject error = errorJsonArray.getJSONObject(0);
				addMessage(new LogRequestBuilder()
						.withActionId(url)
						.withLevel(level)
						.withStatus(ResultStatus.FAIL)
						.withReason(error.optString("errorId", "Cannot parse errorId."))
						.withDetails(error.optJSONArray("parameter") != null ? error.optJSONArray(
								"parameter").get(0).toString() : null)
						.withCorrelationId(
								jsonObject.optString("correlationId"))
						.withDuration(duration)
						.withData("ERRORS: " + errorJsonArray.toString())
						.build());
			} else {
				jsonObject = responseJson.getJSONObject("responseEnvelope");
				addMessage(new LogRequestBuilder().withActionId(url)
						.withLevel(level).withStatus(ResultStatus.SUCCESS)
						.withCorrelationId(jsonObject.optString("correlationId"))
						.withDuration(duration).build());
			}
		} catch (JSONException e) {
			// send json parsing error CAL here
			addMessage(new LogRequestBuilder().withActionId(url)
					.withLevel(LogLevel.ERROR).withStatus(ResultStatus.FAIL)
					.withReason("Error parsing json.")
					.withData("RESPONSE: " + response).build());
		}
	}

	/**
	 * Parses the body into a DOM and lets hasXmlError decide between SUCCESS and FAIL. Parser
	 * setup failures and all other exceptions each produce an ERROR message carrying the duration.
	 */
	private void logXmlResponse(String url, LogLevel level, String response,
			Long duration) {
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not expand entity references from the response
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes() uses the platform default charset to turn the response into parser input.
			InputStream is = new ByteArrayInputStream(response.getBytes());

			doc = builder.parse(is);
			boolean errorFound = hasXmlError(doc, response);

			if (errorFound) {
				addMessage(new LogRequestBuilder().withActionId(url)
						.withLevel(level).withStatus(ResultStatus.FAIL)
						.withReason("Error found in XML respnose string.")
						.withDuration(duration).build());
			} else {
				addMessage(new LogRequestBuilder().withActionId(url)
						.withLevel(level).withStatus(ResultStatus.SUCCESS)
						.withDuration(duration).build());
			}
		} catch (ParserConfigurationException e) {
			// send xml parsing error CAL here
			e.printStackTrace();
			addMessage(new LogRequestBuilder().withActionId(url)
					.withLevel(LogLevel.ERROR).withStatus(ResultStatus.FAIL)
					.withReason("Error parsing XML.")
					.withDuration(duration).build());
		} catch (Exception e) {
			e.printStackTrace();
			addMessage(new LogRequestBuilder().withActionId(url)
					.withLevel(LogLevel.ERROR).withStatus(ResultStatus.FAIL)
					.withReason("General exception parsing XML.")
					.withDuration(duration).build());
		}
	}

	/**
	 * Parses xml doc looking for errors.
	 * 
	 * @param doc
	 *            The xml document.
	 * @return boolean - true if error is found.
	 */
	private boolean hasXmlError(Document doc, String response) {
		boolean errorFound = false;

		NodeList nodes = doc.getElementsByTagName("Ack");

		if (nodes == null || nodes.getLength() == 0) {
			nodes = doc.getElementsByTagName("ack");
		}

		if (nodes == null || nodes.getLength() == 0
				|| !nodes.item(0).getChildNodes().item(0).getNodeValue()
						.equals("Success")) {
			errorFound = true;
		}
		return errorFound;
	}

	/**
	 * Mutates the given message before queueing: session id from the client secret, the current
	 * time, and the user agent. The same object then sits in both queues.
	 */
	@Override
	public void addMessage(CalMessage message) {
		// add base attributes here
		message.setSessionId(config.getClientSecret());
		message.setTimestamp(new Date());
		message.setDongleType(this.config.getUserAgent() != null ? this.config
				.getUserAgent() : null);

		SdkLog.debug(LOGTAG,
				"NEW MESSAGE: " + message.getActionId() + " : "
						+ message.getLevel().toString() + " : "
						+ message.getStatus().getCode() + " : "
						+ message.getReason() + " : " + message.getDetails());
		// check if this message is above the current level
		if (message.getLevel().getLevel() >= defaultLevel.getLevel()) {
			// add this message to the main queue
			addToMainQueue(message);
		}
		// add this to the backup queue
		addToHistoryQueue(message);
	}

	/**
	 * Assigns a new sequence number on every call, including retries, so a requeued message gets a
	 * new seqNum. The whole queue is rewritten to the primary file after each add.
	 */
	private void addToMainQueue(CalMessage message) {
		message.setSeqNum(nextSequenceNumber());

		// offer returns false at capacity. With 25 queued, poll drops the oldest and the second
		// offer adds the new one, so the queue stays at 25.
		if (!mainQueue.offer(message)) {
			// assume we failed because the list is at capacity .. roll the list
			mainQueue.poll();
			mainQueue.offer(message);
		}

		// persistence is null if initialize() has not reached, or failed before, creating the
		// store. The queue then lives only in memory.
		if (appContext != null && persistence != null)
			persistence.writePrimary(mainQueue);
	}

	/**
	 * Same drop-oldest rule as the main queue, applied at 100 messages, and the queue is written
	 * to the backup file.
	 */
	private void addToHistoryQueue(CalMessage message) {
		if (!historyQueue.offer(message)) {
			// assume we failed because the list is at capacity .. roll the list
			historyQueue.poll();
			historyQueue.offer(message);
		}

		if (appContext != null && persistence != null)
			persistence.writeBackup(historyQueue);
	}

	/**
	 * Pulls the requested number or messages from the history queue (up to we
	 * run out).
	 * 
	 * @param count
	 *            The number of messages to remove.
	 * @return A list of CalMessage objects.
	 */
	@Override
	public List<CalMessage> drainHistoryQueue(int count) {
		// Takes at most count messages and stops early when the queue empties; a count of zero or
		// less returns an empty list. The backup file is not rewritten here.
		List<CalMessage> list = new ArrayList<CalMessage>();
		for (int lcv = 0; lcv <= count - 1; lcv++) {
			CalMessage message = historyQueue.poll();
			if (message == null)
				break;
			list.add(message);
		}
		return list;
	}

	/**
	 * Sends a list of messages immediately.
	 * 
	 * @param messages
	 *            List of CalMessage Objects
	 */
	@Override
	public void sendImmediate(List<CalMessage> messages) {
		// Sends right away, skipping the timer's checks on network, batch size and client secret.
		SdkLog.debug(LOGTAG,
				"CAL SEND_IMMEDIATE called with list size of "
						+ messages.size() + ".  Executing.");
		sendBatch(messages);
	}

	@Override
	public void send(ServiceRequest request,
			ResponseCallback<ResponseHolder> responseCallback) {
		// Passes the request straight through; requestSender must already be set by initialize().
		requestSender.submit(request, responseCallback);
	}
	/**
	 * This thread class will be automatically executed every 30 seconds. It
	 * checks for a variety of conditions, if met a batch of log messages is
	 * assembled and sent off.
	 */
	private class CheckStatusTask extends TimerTask {
		/**
		 * All three checks must pass. For example, with the default batch size, 4 queued messages
		 * wait, while 7 queued send 5 and leave 2 for the next tick. Catching everything matters:
		 * an uncaught exception in a TimerTask ends the Timer thread and stops all later checks.
		 */
		@Override
		public void run() {
			try {
				// run timer rules
				SdkLog.debug(LOGTAG, "CAL timer finished, running rules.");
				SdkLog.debug(LOGTAG,
						"CAL LIST SIZE: " + mainQueue.size());
				SdkLog.debug(LOGTAG, "CAL HISTORY LIST SIZE: "
						+ historyQueue.size());
				boolean meetsConditions = true;
				// ===============================================================
				// Modify below checks to vary the conditions under which CAL
				// messages are sent.
				// if any of the conditions fail the messages are not sent.
				// ===============================================================

				// is another cal batch send in progress
				if (sendInProgress) {
				}

				// is network available
				if (!hasNetwork())
					meetsConditions = false;

				// do we have enough messags to process?
				if (mainQueue.size() < minimumBatchSize)
					meetsConditions = false;

				// do we have a secret?
				// minimum rules are met
				if (config.getClientSecret() == null
						|| config.getClientSecret().length() <= 0)
					meetsConditions = false;

				SdkLog.debug(LOGTAG, "CAL thread execution conditions: "
						+ meetsConditions);
				// send batch
				if (meetsConditions) {
					sendBatch(drainMainQueue(DEFAULT_BATCH_SIZE));
				}
			} catch (Exception e) {
				// log this and move on.
				SdkLog.error(LOGTAG, e.getMessage());
			}
		}
	}


	/**
	 * Sends the list of messages provided to the CAL endpoint
	 * 
	 * @param messages
	 *            Messages to send.
	 */
	@SuppressWarnings("unchecked")
    protected void sendBatch(final List<CalMessage> messages) {

	    // Only the OAUTH and GMADAPTER auth methods send anything. For any other method this
	    // returns without sending, and the drained messages are not put back.
	    Credentials credential = SDKCore.getCredentials();

	    if( credential.getAuthMethod() == Credentials.AuthMethod.OAUTH ){
	        // create the request object
	        CalLogRequest request = new CalLogRequest(config);
	        request.setEvents(messages);
	        // The same AtomicLong counters are handed to each request, so totals build up across
	        // batches even when updated from the sender's thread.
	        request.setCounters(bytesSent, requestsSent, messagesSent);
	        // create a response handler holding the sent messages
	        final CalLogResponseHandler handler = new CalLogResponseHandler(messages);
	        // tell the request sender to execute the request, then notify this class when completed
	        requestSender.submit(request,
	                new ResponseCallback() {
	            @Override
	            public void onResponse(ResponseHolder response) {
	                // The cast relies on the response being the handler returned by getResponse()
	                // below. Any other ResponseHolder type throws ClassCastException.
	                CalLogResponseHandler calResponseHandler = (CalLogResponseHandler)response;
	                if (calResponseHandler.isSuccess()) {
	                    SdkLog.debug(LOGTAG,
	                            "CAL messages successfully processed.");
	                } else {
	                    // put failed messages back in queue for retry, might kill
	                    // the message
	                    handleSendFailure(calResponseHandler.getResponse(),
	                            calResponseHandler.getEvents());
	                }
	            }

	            @Override
	            public ResponseHolder getResponse() {
	                return handler;
	            }
	        });
	    } else if( credential.getAuthMethod() == Credentials.AuthMethod.GMADAPTER ){
	        // create the request object
	        CalAddEventRequest request = new CalAddEventRequest(config);
	        request.setEvents(messages);
	        request.setCounters(bytesSent, requestsSent, messagesSent);
	        // create a response handler holding the sent messages
	        final CalAddEventResponseHandler handler = new CalAddEventResponseHandler(messages);
	        // tell the request sender to execute the request, then notify this class when completed
	        requestSender.submit(request,
	                new ResponseCallback() {
	            @Override
	            public void onResponse(ResponseHolder response) {
	                // The cast relies on the response being the CalAddEventResponseHandler
	                // returned by getResponse() below.
	                CalAddEventResponseHandler calResponseHandler = (CalAddEventResponseHandler)response;
	                if (calResponseHandler.isSuccess()) {
	                    SdkLog.debug(LOGTAG,
	                            "CAL messages successfully processed.");
	                } else {
	                    // put failed messages back in queue for retry, might kill
	                    // the message
	                    handleSendFailure(calResponseHandler.getResponse(),
	                            calResponseHandler.getEvents());
	                }
	            }

	            @Override
	            public ResponseHolder getResponse() {
	                return handler;
	            }
	        });
	    }
	}

	/**
	 * Pulls the requested number or messages from the queue (up to we run out)
	 * for transmission.
	 * 
	 * @param count
	 *            The number of messages to remove.
	 * @return A list of CalMessage objects.
	 */
	private List<CalMessage> drainMainQueue(int count) {
		List<CalMessage> list = new ArrayList<CalMessage>();
		// Takes at most count messages in queue order, oldest first, and stops early when the
		// queue empties.
		for (int lcv = 0; lcv <= count - 1; lcv++) {
			CalMessage message = mainQueue.poll();
			if (message == null)
				break;
			list.add(message);
		}
		// the drained messages leave the kept queue too, so a restart does not send them again
		if (appContext != null && persistence != null)
			persistence.writePrimary(mainQueue);
		return list;
	}

	/**
	 * If the CAL send was rejected as unauthorized or forbidden the failed
	 * messages are queued again, up to MAX_RETRY_COUNT times; all other failed
	 * messages are dropped.
	 * 
	 * @param response
	 *            the failed response, may be null
	 * @param failedMessages
	 *            the messages that were sent
	 */
	private void handleSendFailure(ServiceResponse response,
			List<CalMessage> failedMessages) {
		// A null response leaves the code at 0, which matches neither 401 nor 403, so every
		// message in the batch is dropped.
		int httpResponseCode = 0;
		if (response != null) {
			// status code of the failed response
			httpResponseCode = response.statusCode;
		}

		for (CalMessage failed : failedMessages) {
			// Only 401 and 403 responses are retried. A message starting at retryCount 0 is
			// requeued three times; on the fourth failure its count is 3 and it is dropped.
			// toFormString sets 1000 on a message it cannot render, so such a message is never
			// retried.
			if ((httpResponseCode == HttpStatus.SC_UNAUTHORIZED ||
					 httpResponseCode == HttpStatus.SC_FORBIDDEN)
						&& failed.getRetryCount() < MAX_RETRY_COUNT) {
				// Requeueing goes through addToMainQueue, so the message gets a new seqNum and may
				// push out the oldest queued message. It is not added to history again.
				failed.retryCount++;
				// re-enter the message in the queue.
				addToMainQueue(failed);
				SdkLog.error(
						LOGTAG,
						"Retrying CAL message seqNum = "
								+ failed.getSeqNum());
			} else {
				SdkLog.error(LOGTAG,
						"Error with CAL message seqNum = " + failed.getSeqNum()
								+ ".  This log will be removed. Msg#" + failed.getSeqNum());
			}
		}

	}

	/**
	 * One network that is connected or connecting is enough. appContext must already be attached,
	 * or the getSystemService call throws.
	 */
	private boolean hasNetwork() {
		boolean network = false;
		int count = 0;
		ConnectivityManager connectivity = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		for (NetworkInfo anInfo : info) {
			NetworkInfo.State state = anInfo.getState();

			if ((state == NetworkInfo.State.CONNECTED)
					|| (state == NetworkInfo.State.CONNECTING)) {
				count++;
			}
		}
		if (count == 0)
			SdkLog.debug(LOGTAG, "no network available");
		if (count > 0)
			network = true;
		return network;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// statusTimer is null if initialize() never ran, so the timer is cancelled only when it
		// was started.
		if (statusTimer != null)
			statusTimer.cancel();
	}

}
