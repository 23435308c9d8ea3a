/*
 * Drives a card reader from connection to a final ready or update-needed verdict by chaining
 * reader callbacks with two server requests. Each MiuraEventListener callback stores what it
 * received in a field and starts the next reader query or server call, so the fields fill in
 * sequence and later steps read what earlier steps stored. The state field gates the one-time
 * metadata step, and fetchKeys decides whether the server is asked about updates at all. Results
 * go to the ConnectionListener, which must be set before the first reporting callback because it
 * is called without a null check.
 */
package com.paypal.merchant.sdk.emv;

import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.bond.protocol.ApiParameter;
import com.paypal.merchant.sdk.bond.protocol.BondTerminal;
import com.paypal.merchant.sdk.bond.protocol.TlvRecord;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ResponseCallback;
import com.paypal.merchant.sdk.service.ResultCallback;
import com.paypal.merchant.sdk.service.ServiceInterface;
import com.paypal.merchant.sdk.service.InitReaderApi;
import com.paypal.merchant.sdk.service.VolleyServiceImpl;
import com.paypal.merchant.sdk.invoice.api.DeviceUpdateInfoRequest;
import com.paypal.merchant.sdk.invoice.api.DeviceUpdateInfoResponse;
import com.paypal.merchant.sdk.invoice.api.DeviceUpdateInstructionRequest;
import com.paypal.merchant.sdk.invoice.api.DeviceUpdateInstructionResponse;
import com.paypal.merchant.sdk.domain.PPError;

import java.util.ArrayList;

/**
 * Steps the reader through setup, where each reader callback sends the next request: the
 * connection, then config details, then battery level, then software version, then a server module
 * check, then P2PE status. The listener is told the outcome at the end.
 */
public class EmvConnectionManager implements MiuraEventListener {

    private static final String logTag = "EMV Test";
    private ConnectionListener listener;
    /**
     * Becomes FetchingTerminalSoftwareInfo on a recognised connection and
     * DeterminingSoftwareStatus once metadata is built; onFirmwareInfo acts only in the first of
     * these, so a repeated firmware callback does nothing.
     */
    private ConnectionState state;
    private BondTerminal readerConnection;
    /**
     * Last reader state from onStateChanged, null until that callback runs; both the metadata
     * payload and the key-initialisation result read it.
     */
    private MiuraEventListener.ReaderState sredStatus;
    /**
     * Null until onConfigVersions runs; onFirmwareInfo puts whatever is here at that moment into
     * the metadata.
     */
    private ArrayList<ApiParameter> configFiles;
    private ApiPayload readerMetaData;
    private ServiceInterface requestManager;
    /**
     * Modules returned by the instruction service, null until that response arrives; passed to the
     * listener with each ConnectedButUpdatesRequired report.
     */
    private ArrayList<ReaderSoftware> updateModules;
    /**
     * p2peKeys holds the records from onTerminalInfo that are sent to the server; initialisedKeys
     * holds the keys the server returns.
     */
    private ArrayList<TlvRecord> p2peKeys, initialisedKeys;
    /**
     * When false, no server update check is made and the reader is reported ready right after the
     * metadata is built.
     */
    private boolean fetchKeys;

    public enum ConnectionState {
        ConnectingToDevice, FetchingTerminalSoftwareInfo, DeterminingSoftwareStatus,
        ConnectedButUpdatesRequired, ConnectedButUpdatesRecommended,
        ConnectedAndReady;

        /**
         * Returns an array the caller may change without affecting the enum constants.
         */
        public static ConnectionState[] copyValues() {
            return values().clone();
        }

        /**
         * Exact, case-sensitive match on the constant name; an unknown name throws
         * IllegalArgumentException and a null name throws NullPointerException.
         */
        public static ConnectionState fromName(String name) {
            return Enum.valueOf(ConnectionState.class, name);
        }
    }

    // Receives connection state changes and the reader metadata
    public interface ConnectionListener {
        /**
         * moduleList is null for ConnectedAndReady and is updateModules otherwise, which is itself
         * null if no instruction response has arrived yet.
         */
        public void onStatusChanged(ConnectionState state, ArrayList<ReaderSoftware> moduleList);

        public void onReaderMetaData(ApiPayload readerMetaData);
    }

    /**
     * Takes the shared reader and service instances at construction; the listener is supplied
     * later through setListener.
     */
    public EmvConnectionManager(boolean fetchKeys) {
        readerConnection = BondTerminal.getInstance(SDKCore.getContext());
        state = ConnectionState.ConnectingToDevice;
        requestManager = VolleyServiceImpl.getInstance();
        this.fetchKeys = fetchKeys;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnecting(String deviceName) {
    }

    @Override
    public void onConnected(String deviceName) {
        SdkLog.error(logTag, "device is connected! deviceName = " + deviceName);

        // A name without this text ends the chain: no reader query is sent and state stays
        // ConnectingToDevice, so a later firmware callback is also ignored.
        if (!deviceName.contains("PayPal")) {
            new PPError<>(CardReaderManager.ChipAndPinStatusErrors.ErrorNewKeysRequired, "Unrecognized Card Reader");
        } else {
            readerConnection.checkTerminalConfigDetails();
            state = ConnectionState.FetchingTerminalSoftwareInfo;
        }
    }

    @Override
    public void onConnectionFailed() {
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onBatteryLevel(int level) {
    }

    @Override
    public void onUploadStarted(long updateSize) {
    }

    @Override
    public void onUploadProgress(long bytesSent) {
    }

    @Override
    public void onTerminalUpdated() {
    }

    @Override
    public void onTerminalUpdateFailed() {
    }

    @Override
    public void onPowerEvent(MiuraEventListener.BatteryState state, int batteryLevel) {
        SdkLog.error(logTag, "We have now received the battery level. level = " + batteryLevel);
        // The battery level is only logged; what matters here is continuing the chain with the
        // next reader query.
        readerConnection.checkTerminalConfig();
    }

    @Override
    public void onFirmwareInfo(String serialNumber, String osVersion, String mpiVersion) {
        SdkLog.error(logTag, "And now we have the sofware version details! We have create the MiuraReaderMetaData with everything we have so far! MPIVersion = " + mpiVersion);
        // Ignores firmware info that arrives before a recognised connection or after the metadata
        // has already been built.
        if (state != ConnectionState.FetchingTerminalSoftwareInfo)
            return;
        // If onStateChanged has not run yet, the payload gets a null sredStatus; configFiles is
        // null if no config versions arrived.
        readerMetaData = new ApiPayload(serialNumber, osVersion,
                mpiVersion, sredStatus, configFiles);
        listener.onReaderMetaData(readerMetaData);
        // Changed before loadConfigUpdates so that a second firmware callback cannot start a
        // duplicate server check.
        state = ConnectionState.DeterminingSoftwareStatus;

        loadConfigUpdates();
    }

    @Override
    public void onConfigVersions(ArrayList<ApiParameter> configVersion) {

        // Config files are kept for the reader metadata built once the software info arrives

        SdkLog.error(logTag, "config version is received! # files received = " + configVersion.size());
        configFiles = configVersion;
             /*
            Then check Miura Battery Status
             */
        readerConnection.checkBatteryLevel();
    }

    @Override
    public void onErrorCode(int errorCode) {
    }

    @Override
    public void onTerminalInfo(ArrayList<TlvRecord> tlvRecords) {
        SdkLog.error(logTag, "P2PEKeyInitialised callback is invoked.");

        // Kept in the field because requestSredStatus reads the keys from p2peKeys rather than
        // from a parameter.
        p2peKeys = tlvRecords;
        requestSredStatus();
    }

    private void requestSredStatus() {
        // A null response is dropped without any listener call, so this connection is then never
        // reported.
        InitReaderApi.getInstance().initReader(new EmvKeysTransport(p2peKeys, true), new ResultCallback<EmvKeysTransport>() {
            @Override
            public void onResult(EmvKeysTransport response) {
                if (null != response) {
                    initialisedKeys = response.getKeys();
                    // Compares against the last state from onStateChanged; null or any state other
                    // than PIN_SRED_READY reports updates required along with updateModules.
                    if (sredStatus == ReaderState.PIN_SRED_READY) {
                        listener.onStatusChanged(ConnectionState.ConnectedAndReady, null);
                    } else {
                        listener.onStatusChanged(ConnectionState.ConnectedButUpdatesRequired, updateModules);
                    }
                }
            }
        });
    }

    @Override
    public void onStateChanged(ReaderState readerState) {
        SdkLog.error(logTag, "P2PEStatusResponseReceived callback has come through. status = " + readerState);
        // Stored so that requestSredStatus can consult it when its server result arrives later.
        sredStatus = readerState;
        // Ready only when the reader reports SRED_READY, otherwise updates are required.

        if (sredStatus == ReaderState.SRED_READY) {
            listener.onStatusChanged(ConnectionState.ConnectedAndReady, null);
        } else {
            listener.onStatusChanged(ConnectionState.ConnectedButUpdatesRequired, updateModules);
        }
    }

    @Override
    public void onRsaCertError(RsaCertError rsaCertError) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onHsmError(HsmError hsmError) {
    }

    @Override
    public void onKeyLoadError(KeyLoadError keyLoadError) {
        // The failure is only logged and the listener gets no status, so no final state is
        // reported for this connection.
        SdkLog.error(logTag, "P2PEFailed! exception = " + keyLoadError.toString());
    }

    /**
     * With fetchKeys off, this reports ready at once and the reader is never asked for its P2PE
     * status, because only checkModuleUpdates sends that query.
     */
    private void loadConfigUpdates() {
        if (!fetchKeys) {
            listener.onStatusChanged(ConnectionState.ConnectedAndReady, null);
            return;
        }

        final DeviceUpdateInfoRequest updateInfoRequest = new DeviceUpdateInfoRequest();
        final DeviceUpdateInfoResponse updateInfoResponse = new DeviceUpdateInfoResponse();
        // The callback supplies a pre-built response object through getResponse and receives the
        // outcome in onResponse.
        ResponseCallback<DeviceUpdateInfoResponse> updateInfoCallBack = new ResponseCallback<DeviceUpdateInfoResponse>() {
            @Override
            public DeviceUpdateInfoResponse getResponse() {
                return updateInfoResponse;
            }

            @Override
            public void onResponse(DeviceUpdateInfoResponse response) {
                if (response.isSuccess()) {
                    String stage = response.getResponseBody();
                    // isUpdateRequired is stored as the metadata's complete flag, which
                    // checkModuleUpdates later reads to choose required over recommended; for
                    // example, true with two modules gives ConnectedButUpdatesRequired.
                    readerMetaData.setComplete(response.isUpdateRequired());
                    checkModuleUpdates(stage, readerMetaData);
                } else if (!response.isSuccess() && response.hasErrors()) {
                    for (ServiceException e : response.getErrors()) {
                    }
                }
            }

        };
        requestManager.submit(updateInfoRequest, updateInfoCallBack);
    }

    // Send the stage info to the service to check for updates.

    private void checkModuleUpdates(String stage, ApiPayload deviceStatus) {

        // Built from the stage text returned by the info request and the metadata, which now
        // carries the complete flag.
        final DeviceUpdateInstructionRequest request = new DeviceUpdateInstructionRequest(stage, deviceStatus);
        final DeviceUpdateInstructionResponse instructionResponse = new DeviceUpdateInstructionResponse();
        ResponseCallback<DeviceUpdateInstructionResponse> callBack = new ResponseCallback<DeviceUpdateInstructionResponse>() {
            @Override
            public DeviceUpdateInstructionResponse getResponse() {
                return instructionResponse;
            }

            @Override
            public void onResponse(DeviceUpdateInstructionResponse response) {
                if (response.isSuccess()) {
                    // Kept in the field so that later status reports and getUpdateModules return
                    // this same list.
                    updateModules = response.getModules();
                    // Null or empty means nothing needs installing, so the flow moves on to the
                    // reader's P2PE query instead of reporting here.
                    if (updateModules == null || updateModules.size() <= 0) {
                        readerConnection.checkP2peStatus();
                        return;
                    } else {
                        // This path only tells the listener and leaves the state field unchanged.
                        ConnectionState newState;
                        // complete mirrors isUpdateRequired from the info response: true gives
                        // Required and false gives Recommended.
                        if (readerMetaData.isComplete()) {
                            newState = ConnectionState.ConnectedButUpdatesRequired;
                        } else {
                            newState = ConnectionState.ConnectedButUpdatesRecommended;
                        }

                        listener.onStatusChanged(newState, updateModules);
                    }
                } else if (!response.isSuccess() && response.hasErrors()) {
                    for (ServiceException e : response.getErrors()) {
                    }
                }
            }

        };
        requestManager.submit(request, callBack);
    }

    /**
     * Null until an instruction response has arrived; afterwards it is the same list object the
     * listener received.
     */
    public ArrayList<ReaderSoftware> getUpdateModules() {
        return updateModules;
    }

    // Sample update info in the service's JSON format; not read anywhere.
    private String sampleUpdateResponse = "{\n  \"status\": \"active\",\n  \"last_time_updated\": \"07/10/2013\",\n  \"isupdaterequired\": \"false\",\n  \"modules\": [\n    {\n      \"name\": \"Miura_OS\",\n      \"version\": \"M000-TESTOS-5-10\",\n      \"urls\": [\n        \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTOS-V5-10.tar.gz\",\n        \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTOSUPDATE-V1-2.tar.gz\"\n      ]\n    },\n    {\n      \"name\": \"Miura_MPI\",\n      \"version\": \"M000-MPI-1-21\",\n      \"urls\": [\n        \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTMPI-V1-21.tar.gz\"\n      ]\n    },\n    {\n      \"name\": \"Miura_CONFIG\",\n      \"subcomponents\" : [\n         {\n            \"name\": \"ARQCDOL.CFG\",\n            \"version\": \"1.16\",\n            \"urls\": [\n              \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/M000-TESTMPI-Vx-x-INST-V3.tar.gz\",\n              \"https://updates.example/webstatic/device/GB/miura/M000/dev-stage-3/ARQCDOL.CFG\",\n            ]\n          }\n      ]\n    }\n  ]\n}\n\n";

}
