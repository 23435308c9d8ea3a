/*
 * Drives a card reader through a full software update on one shared background looper thread. It
 * downloads every module's files over HTTP into app-private storage, installs them on the terminal
 * one module at a time (waiting for a reconnect after each reboot), then sets up the reader's P2PE
 * encryption keys. progressToNextStep is a state machine keyed on the state field. Terminal
 * callbacks, the key-fetch callback and the reboot timer store their results in instance fields
 * and post MSG_NEXT_STEP, so the next step always runs on the looper thread. The constructor only
 * queues MSG_INIT: the listener must be set and MSG_ADVANCE posted before anything happens.
 */
package com.paypal.merchant.sdk.emv;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.paypal.merchant.sdk.bond.protocol.ApiParameter;
import com.paypal.merchant.sdk.bond.protocol.BondTerminal;
import com.paypal.merchant.sdk.bond.protocol.TlvRecord;
import com.paypal.merchant.sdk.bond.listener.MiuraEventListener;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.impl.data.EmvKeysTransport;
import com.paypal.merchant.sdk.service.ResultCallback;
import com.paypal.merchant.sdk.service.InitReaderApi;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class EmvSoftwareUpdater implements MiuraEventListener {
    /**
     * Shared by every instance and created once by UpdaterLooper on its own thread, so messages
     * from all updaters run in order on that one thread.
     */
    private static Handler handler;
    private static final String THREAD_NAME = "ReaderUpdaterThread";
    private static final String LOG_TAG = "EMVSoftwareUpdater";
    private BondTerminal readerController;
    private UpdateState state;
    private ReaderSoftware currentModule;
    /**
     * Modules to download and install in list order; during download moduleNumber indexes it
     * 1-based, during install installIndex indexes it 0-based.
     */
    private ArrayList<ReaderSoftware> modules;
    private ApiPayload reader;
    private JSONObject configJson;
    private int moduleNumber;
    private UpdateListener listener;
    private int installIndex;
    private BluetoothDevice device;
    /**
     * Reconnect poller started after a rebooting install; replaced on each start and shut down by
     * onConnected once the reader is back.
     */
    private ScheduledExecutorService rebootTimer = null;
    /**
     * Chooses, in the installing step, between installing modules[installIndex] and moving on to
     * keys; onTerminalUpdated recomputes it after each install.
     */
    private boolean hasMoreModules;
    private boolean rebootTimedOut = false;
    /**
     * Filled by onTerminalInfo after initP2pe; it must be non-null before the initializing-keys
     * step moves on to fetching.
     */
    private ArrayList<TlvRecord> p2peKeys;
    /**
     * Filled by the key-fetch callback; it must be non-null before the fetching step moves on to
     * injecting.
     */
    private ArrayList<TlvRecord> fetchedKeys;

    /**
     * MSG_ADVANCE is the public way to start or advance the update; it and MSG_NEXT_STEP both call
     * progressToNextStep.
     */
    public static final int MSG_ADVANCE = 1;
    public static final int MSG_REFRESH = 2;
    private static final int MSG_INIT = 51;
    private static final int MSG_NEXT_STEP = 52;

    /**
     * Delay before the first reconnect attempt after a reboot; onTerminalUpdated passes the short
     * one, and attempts then repeat every RETRY_INTERVAL_MS.
     */
    public static final int LONG_TIMEOUT_MS = 55000;
    public static final int SHORT_TIMEOUT_MS = 35000;
    public static final int RETRY_INTERVAL_MS = 19000;

    public EmvSoftwareUpdater(BluetoothDevice device, ApiPayload reader, ArrayList<ReaderSoftware> modules) {
        // Holding the class monitor makes the thread start only once; wait() releases the monitor
        // so the new thread can enter its own synchronized block, build the handler and notify,
        // after which handler is non-null.
        synchronized (EmvSoftwareUpdater.class) {
            if (handler == null) {
                Thread updaterThread = new Thread(new UpdaterLooper());
                updaterThread.setName(THREAD_NAME);
                updaterThread.start();
                try {
                    EmvSoftwareUpdater.class.wait();
                } catch (InterruptedException e) {
                    SdkLog.error(LOG_TAG, "Caught exception while waiting for thread creation.");
                }
            }
            this.reader = reader;
            this.modules = modules;
            this.device = device;
            // MSG_INIT only resets state on the looper thread; no download begins until a caller
            // posts MSG_ADVANCE.
            Message message = handler.obtainMessage(MSG_INIT);
            message.obj = this;
            handler.sendMessage(message);
        }
    }

    /**
     * Hands a step to the looper thread tagged with this instance, so callbacks arriving on other
     * threads never run the state machine directly.
     */
    public void postMessage(int msg) {
        Message message = handler.obtainMessage(msg);
        message.obj = this;
        handler.sendMessage(message);
    }

    public void setListener(UpdateListener aListener) {
        listener = aListener;
    }

    /**
     * Body of the single updater thread: it prepares a looper, builds the shared handler bound to
     * it, wakes the waiting constructor, then loops for good.
     */
    private static class UpdaterLooper implements Runnable {
        private static final int MSG_SETUP = 0;
        private static final int MSG_RUN = 1;
        private static final int MSG_QUIT = 2;

        @Override
        public void run() {
            Looper.prepare();
            junit.framework.Assert.assertNull(handler);

            synchronized (EmvSoftwareUpdater.class) {
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // One handler serves every updater, so each message must carry its
                        // instance in obj.
                        EmvSoftwareUpdater inst = (EmvSoftwareUpdater) msg.obj;
                        if (null == inst) {
                            throw new RuntimeException("ReaderUpdater can't run without the updater object!");
                        }

                        switch (msg.what) {
                            case MSG_ADVANCE:
                                inst.progressToNextStep();
                                break;
                            case MSG_INIT:
                                inst.state = UpdateState.eUpdateStateInitializing;
                                // readerController stays null until this runs; since messages are
                                // handled in order, MSG_INIT always precedes any later message
                                // from the same instance.
                                inst.readerController = BondTerminal.getInstance(SDKCore.getContext());
                                inst.hasMoreModules = true;
                                break;
                            case MSG_NEXT_STEP:
                                inst.progressToNextStep();
                                break;
                            default:
                                break;
                        }
                    }
                };

                // Wakes the constructor blocked in wait(); handler is assigned before this point,
                // so the constructor sees it set when it resumes.
                EmvSoftwareUpdater.class.notify();
            }
            Looper.loop();
        }
    }

    /**
     * Callbacks are invoked without null checks, so setListener must be called before MSG_ADVANCE
     * is posted.
     */
    public interface UpdateListener {
        void onStateChanged(UpdateState updateState);

        void onDownloadProgress(int progress, int max);

        void onDownloadComplete();

        void onFileStatus(int module, int index, String message);

        void onInstallProgress(int progress, int max);

        void onInstallComplete();

        void onComplete(boolean success);

        void onRebootStateChanged(boolean isConnected);

        void onCancelled();

        void onPreparing();

        void onEncryptionKeysReady();

        void onEncryptionFailed();

        void onUpdateFinished(); // update process totally finished.
    }

    private void resetState() {

    }

    /**
     * Returns to the starting state after success or failure so the same instance can be advanced
     * again; the module list and downloaded files are kept.
     */
    private void resetUpdater() {
        state = UpdateState.eUpdateStateInitializing;
        installIndex = 0;
        moduleNumber = 1;
        hasMoreModules = true;

    }

    /**
     * Each case runs one step, then either calls the next step directly (downloads), posts
     * MSG_NEXT_STEP, or waits for a terminal callback to advance it.
     */
    private void progressToNextStep() {

        switch (state) {
            case eUpdateStateInitializing:
                // An empty module list makes allFilesDownloaded jump straight to key setup, so
                // this break leaves that setup running.
                if (allFilesDownloaded()) {
                    //We have no files to download.
                    break;
                }
                moduleNumber = 1;
                state = UpdateState.eUpdateStateDownloadingFiles;
                listener.onStateChanged(state);
                downloadNextModule();
                break;
            case eUpdateStateDownloadingFiles:
                // Reached recursively from downloadCurrentModule once each module's URLs are
                // saved.
                if (allFilesDownloaded()) {
                    listener.onDownloadComplete();
                    state = UpdateState.eUpdateStateInstallingFiles;
                    this.installIndex = 0;
                    installCurrentModule();
                    listener.onStateChanged(UpdateState.eUpdateStateInstallingFiles);
                    // installIndex is 0-based, so the first of 3 modules reports (1, 3).
                    listener.onInstallProgress((installIndex + 1), modules.size());

                } else if (moduleNumber < modules.size()) {
                    state = UpdateState.eUpdateStateDownloadingFiles;
                    moduleNumber++;
                    downloadNextModule();
                } else {
                    // the last module is downloaded and files are still missing
                    listener.onComplete(false);
                    resetUpdater();
                }

                break;
            case eUpdateStateInstallingFiles:
                // After each install, onTerminalUpdated (or onConnected after a reboot) leaves
                // state here with hasMoreModules recomputed and posts this step.
                if (hasMoreModules) {
                    installCurrentModule();
                    listener.onInstallProgress((installIndex + 1), modules.size());
                    break;
                } else { //all modules have been installed
                    listener.onInstallComplete();

                    state = UpdateState.eUpdateStateInitializingEncryptionKeys;
                    listener.onStateChanged(state);
                    // The answer arrives in onStateChanged(ReaderState), which either calls
                    // initP2pe or skips to done.
                    readerController.checkP2peStatus();
                    break;
                }
            case eUpdateStateCollectingFileSizes:
            // Nothing advances here; onConnected resets state to installing and posts the next
            // step.
            case eUpdateStateRestartingTerminal:
                //device restart initiated, waiting for connection
                break;
            case eUpdateStateInitializingEncryptionKeys:
                // onTerminalInfo fills p2peKeys and then posts this step.
                if (null != p2peKeys) {
                    state = UpdateState.eUpdateStateFetchingEncryptionKeys;
                    fetchEncryptionKeys();
                    listener.onStateChanged(state);
                } else {
                    SdkLog.error(LOG_TAG, "Unexpected call to progressToNextStep while in eUpdateStateFetchingEncryptionKeys state - should we assert?");
                }
                break;
            case eUpdateStateFetchingEncryptionKeys:
                // After the import, onReady rechecks the status, and onStateChanged posts the next
                // step once it reads SRED_READY.
                if (null != fetchedKeys) {
                    state = UpdateState.eUpdateStateInjectingEncryptionKeys;
                    listener.onStateChanged(state);
                    readerController.importDukptKeys(fetchedKeys);
                } else {
                    SdkLog.error(LOG_TAG, "Unexpected call to progressToNextStep while in eUpdateStateInjectingEncryptionKeys - should we assert?");
                }
                break;
            case eUpdateStateInjectingEncryptionKeys:
                SdkLog.error("EMVSoftwareUpdater SW_UPDATE", "progressToNextStep when in eUpdateStateInjectingEncryptionKeys state");
                state = UpdateState.eUpdateStateDone;
                listener.onEncryptionKeysReady();
                // Posting rather than falling through lets the done case run as its own message
                // after onEncryptionKeysReady.
                postMessage(MSG_NEXT_STEP);
                break;
            case eUpdateStateDone:
                listener.onUpdateFinished();
                resetUpdater();
                break;
            default:
                SdkLog.error(LOG_TAG, "Yikes! looks like we got into a bad state during software update! state = " + state);
                break;
        }
    }

    /**
     * Compares the total URLs across modules with the total files recorded by downloadFile.
     * Example: modules with 2 and 1 URLs and 2 and 0 saved files give 3 vs 2, so more downloads
     * are needed.
     */
    private boolean allFilesDownloaded() {
        int urlCount = 0;
        int fileCount = 0;
        if(null != modules){
            boolean isEmpty = (0 == modules.size());
            // Side effect: with no modules it moves straight to key setup and asks the terminal
            // for P2PE status.
            if(isEmpty){
                state = UpdateState.eUpdateStateInitializingEncryptionKeys;
                readerController.checkP2peStatus();
                return true;
            }
        }

        for (int i = 0; i < modules.size(); i++) {
            urlCount += modules.get(i).getUrlCount();
        }

        for (int i = 0; i < modules.size(); i++) {
            fileCount += modules.get(i).getFileCount();
        }
        return urlCount == fileCount;
    }

    private void downloadNextModule() {
        downloadCurrentModule();
    }

    /**
     * Downloads every URL of modules[moduleNumber - 1] on the looper thread; one failed file
     * aborts the whole update. On success it re-enters progressToNextStep, which picks the next
     * module or starts installing.
     */
    private void downloadCurrentModule() {
        File theFile = null;

        currentModule = modules.get(moduleNumber - 1);
        ArrayList<String> urls = currentModule.getAllUrls();

        for (int j = 0; j < urls.size(); j++) {
            theFile = downloadFile(urls.get(j));
            if (null == theFile) {
                listener.onComplete(false);
                resetUpdater();
                return;
            }
            // Reports module-level progress, repeated once for each URL of that module.
            listener.onDownloadProgress(moduleNumber, modules.size());
        }
        progressToNextStep();
    }

     /**
      * Saves one URL's body under a name made of module name, version and file name, then records
      * it in the module; any error returns null, which the caller treats as failure.
      */
     private File downloadFile(String sURL) {
        ReaderSoftware module = modules.get(moduleNumber - 1);
        Context ctx = SDKCore.getContext();
        String fileName = module.getName() + module.getVersion() + module.getFileName(sURL);

        try {
            File theFile = null;

            try {
                theFile = ctx.getFileStreamPath(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A leftover file is deleted first; if deletion fails, a timestamp-prefixed name is
            // used so the new download does not land on the old file.
            if (null != theFile && theFile.exists()) {
                SdkLog.debugLocal("EMVSoftwareUpdater", "we seem to have some files lying around - previous failures maybe?" + fileName);
                boolean success = theFile.delete();
                if (!success) {
                    SdkLog.debugLocal("EMVSoftwareUpdater", "Attempt to delete, failed: " + fileName);
                    fileName = System.currentTimeMillis() + module.getFileName(sURL);
                    theFile = ctx.getFileStreamPath(fileName);
                }
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet theGet = new HttpGet(sURL);
            HttpResponse response = httpClient.execute(theGet);

            // Only status 200 is accepted.
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                SdkLog.error(LOG_TAG, "Module Download Failed. " + sURL + " Url returned: " + response.getStatusLine().getStatusCode());
                return null;
            }

            HttpEntity entity = response.getEntity();
            Header[] headers = response.getAllHeaders();
            // With no headers the body is not read and nothing is recorded, so that URL still
            // counts as missing in allFilesDownloaded.
            if (headers == null || headers.length <= 0) {
                return theFile;
            }

            DataInputStream di = new DataInputStream(entity.getContent());
            int size = 0;
            int bytesRead = 0;
            byte[] buffer = new byte[10240];
            // MODE_PRIVATE creates or replaces the file in app-private storage.
            FileOutputStream os = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            File ret = ctx.getFileStreamPath(fileName);
            SdkLog.debugLocal("EMVSoftwareUpdater", "Saving to " + fileName);
            while ((bytesRead = di.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
                size += bytesRead;
            }
            SdkLog.debugLocal("EMVSoftwareUpdater", "Read " + size);
            os.flush();
            os.close();
            di.close();
            SdkLog.debugLocal("EMVSoftwareUpdater", "Download complete: " + sURL);
            entity.consumeContent();

            // The byte count adds to the value getProgress later hands to startUpdate, and addFile
            // raises the file count that allFilesDownloaded compares.
            module.addProgress(size);
            module.addFile(sURL, ret);
            return ret;
        } catch (MalformedURLException e1) {
            SdkLog.error("PPHSDK", e1.getMessage());
            return null;
        } catch (FileNotFoundException e1) {
            SdkLog.error("PPHSDK", e1.getMessage());
            return null;
        } catch (IOException e1) {
            SdkLog.error("PPHSDK", e1.getMessage());
            return null;
        } catch (Exception e1) {
            SdkLog.error("PPHSDK", e1.getMessage());
            return null;
        }
    }

    /**
     * Queues every cached file of modules[installIndex] on the terminal, then starts the update;
     * the terminal answers through onTerminalUpdated or onTerminalUpdateFailed.
     */
    private void installCurrentModule() {
        ReaderSoftware module = modules.get(installIndex);
        Map<String, File> files = module.getCachedFiles();

        Set set = files.entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            File file = (File) me.getValue();
            String url = (String) me.getKey();
            // Each entry is removed through the iterator while iterating, so a later call for this
            // module never queues it again.
            i.remove();
            readerController.queueFile(module.getFileName(url), file);
        }
        readerController.startUpdate(module.getProgress());
    }


    /**
     * Polls for the reader after a reboot: waits 35 s (short) or 55 s, then every 19 s tries
     * connect while disconnected. With the short delay, the 25th retry runs at 491 s, and the run
     * at 510 s makes one last connect and stops the timer.
     */
    private void startRebootTimer(boolean isShortTimeout) {
        if (null != rebootTimer) {
            // Stops any earlier poller so that two never run at once.
            rebootTimer.shutdownNow();
        }

        //determine timeout
        int initialDelayTime = LONG_TIMEOUT_MS;
        if (isShortTimeout) {
            initialDelayTime = SHORT_TIMEOUT_MS;
        }

        final int maxRetries = 25;

        Runnable reconnect = new Runnable() {
            int retryCount = 0;

            @Override
            public void run() {
                if (!readerController.isConnected()) {
                    // retryCount rises only on runs that find the reader disconnected; connected
                    // runs do nothing until onConnected shuts the timer down.
                    if (retryCount == maxRetries) { // max retries reached, give up
                        rebootTimedOut = false;
                        readerController.connect(device);
                        rebootTimer.shutdown();
                        SdkLog.debugLocal("EMVSoftwareUpdater", "TIMED OUT - after an update reboot! Cancelled the timer.");
                        return;
                    }
                    retryCount++;
                    SdkLog.debugLocal("EMVSoftwareUpdater", retryCount + " - Retrying to connect to the device, after rebooting");
                    readerController.connect(device);
                }
            }
        };

        synchronized (this) {
            rebootTimer = Executors.newSingleThreadScheduledExecutor();
            rebootTimer.scheduleAtFixedRate(reconnect, initialDelayTime, RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onConnecting(String deviceName) {

    }

    @Override
    public void onConnected(String deviceName) {
        SdkLog.error(LOG_TAG, "device is connected! deviceName = " + deviceName);
        if (state == UpdateState.eUpdateStateRestartingTerminal) {
            // the installing step goes on to the next module, or to the keys when none remain; it
            // checks the P2PE status itself, so a second check here could start the keys twice
            state = UpdateState.eUpdateStateInstallingFiles;
            rebootTimer.shutdown();
            postMessage(MSG_NEXT_STEP);
            return;
        }

        // Outside a reboot, a connection starts a status check whose answer goes to
        // onStateChanged(ReaderState).
        readerController.checkP2peStatus();
    }

    @Override
    public void onConnectionFailed() {
        SdkLog.error(LOG_TAG, "Connection to device failed!");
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

    /**
     * Called when the terminal finishes installing the current module. Modules whose name contains
     * the config marker install without a reboot, so the next step is posted at once. Any other
     * module makes the terminal restart, so state waits in restarting until onConnected posts the
     * next step.
     */
    @Override
    public void onTerminalUpdated() {
        SdkLog.debug(LOG_TAG, "hey look! we got a terminal updated message!");
        readerController.sendHeartbeat();

        if (modules.get(installIndex).getName().contains("Miura_CONFIG")) {
            installIndex++;
            if (installIndex < modules.size()) {
                hasMoreModules = true;
            }
            else{
                hasMoreModules = false;
            }
            postMessage(MSG_NEXT_STEP);
            return;
        }
        startRebootTimer(true);

        state = UpdateState.eUpdateStateRestartingTerminal;
        listener.onStateChanged(state);
        installIndex++;

        // Example: with 3 modules, the third install raises installIndex to 3, so hasMoreModules
        // is false and the next step starts key setup.
        if (installIndex < modules.size()) {
            hasMoreModules = true;
        }
        else{
            hasMoreModules = false;
        }
    }


    @Override
    public void onTerminalUpdateFailed() {
        // One failed install aborts the whole update and reports failure.
        SdkLog.error(LOG_TAG, "Yikes :-( Terminal update failed!");
        listener.onComplete(false);
        resetUpdater();
    }

    @Override
    public void onPowerEvent(BatteryState state, int numPercent) {
        SdkLog.error(LOG_TAG, "We have now received the battery level. level = " + numPercent);
        readerController.checkTerminalConfig();
    }

    @Override
    public void onFirmwareInfo(String serialNumber, String osVersion, String mpiVersion) {
        SdkLog.error(LOG_TAG, "And now we have the sofware version details! We have create the MiuraReaderMetaData with everything we have so far! MPIVersion = " + mpiVersion);

    }

    @Override
    public void onConfigVersions(ArrayList<ApiParameter> configVersions) {
        SdkLog.error(LOG_TAG, "config version is received! # files received = " + configVersions.size());
    }

    @Override
    public void onErrorCode(int errorCode) {

    }

    /**
     * Answer to initP2pe: stores the reader's keys and posts the step that sends them off to be
     * fetched.
     */
    @Override
    public void onTerminalInfo(ArrayList<TlvRecord> keys) {
        p2peKeys = keys;
        postMessage(MSG_NEXT_STEP);
        SdkLog.error(LOG_TAG, "P2PEKeyInitialised callback is invoked.");
    }

    /**
     * Handles status answers to checkP2peStatus. While keys are being initialized, a reader that
     * is not ready gets initP2pe and a ready one skips to done; while injecting, a ready status
     * confirms the import and advances.
     */
    @Override
    public void onStateChanged(ReaderState status) {
        SdkLog.error("EMVSoftwareUpdater SW_UPDATE", "********* P2PEStatusResponseReceived is invoked. status = " + status + " mCurrentState = " + state + " **************");

        if (status != ReaderState.SRED_READY && state == UpdateState.eUpdateStateInitializingEncryptionKeys) {
            readerController.initP2pe();
        } else if (status == ReaderState.SRED_READY && state == UpdateState.eUpdateStateInitializingEncryptionKeys) {
            state = UpdateState.eUpdateStateDone;
            postMessage(MSG_NEXT_STEP);
        } else if (state == UpdateState.eUpdateStateInjectingEncryptionKeys && status == ReaderState.SRED_READY) {
            postMessage(MSG_NEXT_STEP);
        }
    }

    @Override
    public void onRsaCertError(RsaCertError rsaCertError) {
        SdkLog.debug(LOG_TAG, "initP2PEFailed! exception = " + rsaCertError);
        listener.onEncryptionFailed();
        // Ends the key stage with failure and resets, as onHsmError does.
        resetUpdater();
    }

    @Override
    public void onReady() {
        SdkLog.error(LOG_TAG, "Key import was successful!");
        // This status check lets onStateChanged see SRED_READY in the injecting state and post the
        // final steps.
        readerController.checkP2peStatus();
    }

    @Override
    public void onHsmError(HsmError hsmError) {
        listener.onEncryptionFailed();
        resetUpdater();
    }

    @Override
    public void onKeyLoadError(KeyLoadError keyLoadError) {
        SdkLog.error(LOG_TAG, "P2PEFailed! exception = " + keyLoadError.toString());
    }

    /**
     * Sends the reader's keys to InitReaderApi and stores the keys it returns. The callback posts
     * the next step so the state machine continues on the looper thread; a null result reports
     * failure and resets instead.
     */
    private void fetchEncryptionKeys() {
        EmvKeysTransport emvKeysTransport = new EmvKeysTransport(p2peKeys, true);
        InitReaderApi.getInstance().initReader(emvKeysTransport, new ResultCallback<EmvKeysTransport>() {
            @Override
            public void onResult(EmvKeysTransport transport) {
                if (null != transport) {
                    fetchedKeys = transport.getKeys();
                    postMessage(MSG_NEXT_STEP);
                } else {
                    listener.onComplete(false);
                    resetUpdater();
                }
            }
        });
    }
}
