/*
 * Holds one log event, built either through LogRequestBuilder or rebuilt from its JSON form, and
 * renders it as JSON or as a JSON wrapper whose data is a key=value string. Builder fields are
 * final. Session, timestamp, device and sequence fields stay mutable so CalLoggingServiceImpl can
 * stamp them at queue time. Messages are Serializable for on-disk queue storage, and equality
 * rests only on seqNum and sessionId.
 */
package com.paypal.merchant.sdk.a.d.thread;

import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.a.d.thread.CalLogger.LogLevel;
import com.paypal.merchant.sdk.a.d.thread.CalLogger.ResultStatus;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class CalMessage implements Serializable {

	/** Requirement that this class be serializable in order to store it locally. */
	protected static final long serialVersionUID = 1L;

	protected String type;
	protected String name;
	/** set from the configured client secret */
	protected String sessionId;
	protected Date timestamp;
	protected String deviceType;
	protected String modelNo;
	protected String carrier;
	protected String osVersion;
	protected String pphVersion;
	protected String dongleType;

	protected final String actionId;
	protected final LogLevel level;
	protected final ResultStatus status;
	protected final String reason;
	protected final String details;
	protected final String data;
	protected final String pageId;
	protected final long duration;
	protected final String correlationId;

	/**
	 * Public because the service increments it directly. toFormString sets 1000 to rule out
	 * further retries.
	 */
	public int retryCount = 0;

	/**
	 * Stays 0 until addToMainQueue assigns a number, so messages kept only in history keep 0.
	 */
	protected int seqNum = 0;

	// force use of builder when creating new log requests
	protected CalMessage(LogRequestBuilder builder) {
		Assert.assertNotNull("ActionID must not be null", builder.actionId);
		this.actionId = builder.actionId;
		Assert.assertNotNull("Level must not be null", builder.level);
		this.level = builder.level;
		this.status = (builder.status != null) ? builder.status : ResultStatus.SUCCESS;
		this.reason = builder.reason;
		this.details = builder.details;
		this.data = builder.data;
		this.pageId = builder.pageId;
		this.duration = builder.duration;
		this.correlationId = builder.correlationId;
	}

	/**
	 * Rebuilds a message from the shape toJsonObject writes. A missing "data" object throws
	 * JSONException. Missing string fields become "", a missing level becomes INFO, and a missing
	 * status becomes SUCCESS. seqNum and retryCount start at 0.
	 */
	public CalMessage(JSONObject jobj) throws JSONException {
		type = jobj.optString("type", "");
		name = jobj.optString("name", "");
		// getString runs only after the non-empty check, so a missing status never throws here.
		status = nonEmpty(jobj.optString("status", "")).length() > 0 ? ResultStatus.fromCode(jobj.getString("status")) : ResultStatus.SUCCESS;

		JSONObject data = jobj.getJSONObject("data");
		sessionId = data.optString("sessionId", "");
		try {
            String strDate = data.optString("timestamp", "");
            // Uses the same CalLogger.timestampFormat that toJsonObject formats with. An
            // unparseable value is logged and the timestamp stays null.
            timestamp = nonEmpty(strDate).length() > 0 ? (Date) CalLogger.timestampFormat.parseObject(strDate) : null;
        } catch (ParseException e) {
            SdkLog.error("CalLoggingService", "Error parsing timestamp string while creating CalMessage from json.");
        }
		actionId = data.optString("actionId", "");
		level = nonEmpty(data.optString("level", "")).length() > 0 ? LogLevel.parse(data.getString("level")) : LogLevel.INFO;
		reason = data.optString("reason", "");
		details = data.optString("details", "");
		this.data = data.optString("data", "");
		pageId = data.optString("pageId", "");
		duration = data.optLong("duration", 0);
		correlationId = data.optString("correlationId", "");

		deviceType = data.optString("deviceType", "");
		modelNo = data.optString("modelNo", "");
		carrier = data.optString("carrier", "");
		osVersion = data.optString("osVersion", "");
		pphVersion = data.optString("pphVersion", "");
		dongleType = data.optString("dongleType", "");
	}

	/**
	 * Each with-method overwrites its field and returns the same builder for chaining. Unset
	 * string fields reach the message as null.
	 */
	public static class LogRequestBuilder {
		private String actionId;
		private LogLevel level;
		private ResultStatus status;
		private String reason;
		private String details;
		private String data;
		private String pageId;
		private long duration;
		private String correlationId;

		public LogRequestBuilder withActionId(String actionId) {
			this.actionId = actionId;
			return this;
		}

		public LogRequestBuilder withLevel(LogLevel level) {
			this.level = level;
			return this;
		}

		public LogRequestBuilder withStatus(ResultStatus status) {
			this.status = status;
			return this;
		}

		public LogRequestBuilder withReason(String reason) {
			this.reason = reason;
			return this;
		}

		public LogRequestBuilder withDetails(String details) {
			this.details = details;
			return this;
		}

		public LogRequestBuilder withData(String data) {
			this.data = data;
			return this;
		}

		public LogRequestBuilder withPageId(String pageId) {
			this.pageId = pageId;
			return this;
		}

		public LogRequestBuilder withDuration(long duration) {
			this.duration = duration;
			return this;
		}

		public LogRequestBuilder withCorrelationId(String correlationId) {
			this.correlationId = correlationId;
			return this;
		}

		/**
		 * Can throw AssertionFailedError when actionId or level was never set.
		 */
		public CalMessage build() {
			return new CalMessage(this);
		}
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getActionId() {
		return actionId;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public String getReason() {
		return reason;
	}

	public String getDetails() {
		return details;
	}

	public String getData() {
		return data;
	}

	public String getPageId() {
		return pageId;
	}

	public long getDuration() {
		return duration;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(int count) {
		this.retryCount = count;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getModelNo() {
		return modelNo;
	}

	public void setModelNo(String modelNo) {
		this.modelNo = modelNo;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getPphVersion() {
		return pphVersion;
	}

	public void setPphVersion(String pphVersion) {
		this.pphVersion = pphVersion;
	}

	public String getDongleType() {
		return dongleType;
	}

	public void setDongleType(String dongleType) {
		this.dongleType = dongleType;
	}

	public int getSeqNum() {
		return seqNum;
	}

	public void setSeqNum(int seqNum) {
		this.seqNum = seqNum;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * type is always "BIZ" and name is actionId plus ".CLIENT"; actionId "Login" gives
	 * "Login.CLIENT". The data object always has sessionId, timestamp, actionId, level and result.
	 * Other fields appear only when non-empty, and duration only when positive.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject log = new JSONObject();
        log.put("type", "BIZ");
        log.put("name", actionId + ".CLIENT");
        log.put("status", status.getCode());

        JSONObject data = new JSONObject();
        data.put("sessionId", sessionId);
        // timestamp must be set, as addMessage does, before this is called.
        data.put("timestamp", CalLogger.timestampFormat.format(timestamp));
        data.put("actionId", actionId);
        data.put("level", level.toString());
        // The status code is written twice: as the top-level "status" and as "result" inside data.
        data.put("result", status.getCode());

		// only log the values that exist.
		if( nonEmpty(reason).length() > 0 )
			data.put("reason", reason);
		if( nonEmpty(details).length() > 0 )
			data.put("details", details);
		if( nonEmpty(this.data).length() > 0 )
			data.put("data", this.data);
		if( nonEmpty(correlationId).length() > 0)
			data.put("correlationId", correlationId);
		if( nonEmpty(pageId).length() > 0 )
			data.put("pageId", pageId);
		if( duration > 0 )
			data.put("duration", duration);

		if( nonEmpty(deviceType).length() > 0 )
			data.put("deviceType", deviceType);
		if( nonEmpty(modelNo).length() > 0 )
			data.put("modelNo", modelNo);
		if( nonEmpty(carrier).length() > 0 )
			data.put("carrier", carrier);
		if( nonEmpty(osVersion).length() > 0 )
			data.put("osVersion", osVersion);
		if( nonEmpty(pphVersion).length() > 0 )
			data.put("pphVersion", pphVersion);
		if( nonEmpty(dongleType).length() > 0 )
			data.put("dongleType", dongleType);

		log.put("data", data);
		SdkLog.debug("PPHDSK", "CAL message: " + log.toString());

		return log;
	}
	
	/**
	 * Same wrapper as toJsonObject, but data is one string of key=value pairs joined by "&", for
	 * example "sessionId=s1&...&actionId=Login&level=INFO&result=...". Values are appended
	 * unchanged.
	 */
	public JSONObject toFormString() {
	    try {
	        JSONObject log = new JSONObject();
	        log.put("type", "BIZ");
	        log.put("name", actionId + ".CLIENT");
	        log.put("status", status.getCode());

	        StringBuilder sb = new StringBuilder();
	        sb.append("sessionId=" + sessionId);
	        sb.append("&timestamp=" + CalLogger.timestampFormat.format(timestamp));
	        sb.append("&actionId=" + actionId);
	        sb.append("&level=" + level.toString());
	        sb.append("&result=" + status.getCode());

	        // only log the values that exist.
	        if( nonEmpty(reason).length() > 0 )
	            sb.append("&reason=" + reason);
	        if( nonEmpty(details).length() > 0 )
	            sb.append("&details=" + details);
	        if( nonEmpty(data).length() > 0 )
	            sb.append("&data=" + data);
	        if( nonEmpty(correlationId).length() > 0)
				sb.append("&correlationId=" + correlationId);
	        if( nonEmpty(pageId).length() > 0 )
	            sb.append("&pageId=" + pageId);
	        if( duration > 0 )
	            sb.append("&duration=" + duration);

	        if( nonEmpty(deviceType).length() > 0 )
	            sb.append("&deviceType=" + deviceType);
	        if( nonEmpty(modelNo).length() > 0 )
	            sb.append("&modelNo=" + modelNo);
	        if( nonEmpty(carrier).length() > 0 )
	            sb.append("&carrier=" + carrier);
	        if( nonEmpty(osVersion).length() > 0 )
	            sb.append("&osVersion=" + osVersion);
	        if( nonEmpty(pphVersion).length() > 0 )
	            sb.append("&pphVersion=" + pphVersion);
	        if( nonEmpty(dongleType).length() > 0 )
	            sb.append("&dongleType=" + dongleType);

	        log.put("data", sb.toString());
	        return log;
	    } catch (Exception e) {
	        SdkLog.error("CalLoggingService", "Problem creating json for CalMessage -- must dump message.");
	        // Any failure returns null and sets retryCount to 1000, well above MAX_RETRY_COUNT, so
	        // handleSendFailure drops the message instead of requeuing it.
	        retryCount = 1000;
	        return null;
	    }
	}

	/**
	 * Maps null and "" to "", so callers can test length() without a separate null check.
	 */
	protected String nonEmpty(String source) {
		if (source == null)
			return "";
		else if (source.length() <= 0)
			return "";
		else
			return source;
	}

	/**
	 * Built from the same two fields equals compares. Both are mutable, and setSeqNum runs when a
	 * message is queued, so changing them while the message sits in a hash-based collection breaks
	 * lookups.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + seqNum;
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}

	/**
	 * Two messages are equal when they share a class, seqNum and sessionId. Messages held only in
	 * history all have seqNum 0, so any two of them with the same session id compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CalMessage other = (CalMessage) obj;
		if (seqNum != other.seqNum)
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}

}
