/*
 * Acts as the one SDK-facing card reader object. It takes connection, detection and card events
 * from the Roam, Magtek and Miura reader drivers and turns them into events on a shared
 * ReaderStateMachine. That state machine gets this instance in the constructor and can reach the
 * protected hooks at the bottom, which pass results to the registered ReaderListener objects.
 * Every state machine event is sent while holding the static fsmLock, so events are applied one at
 * a time. A separate integer, readerState, decides whether onReaderConnectionChanged acts at all.
 * Construction calls SDKCore.getContext() to register a headset-plug receiver and starts the Roam
 * swiper.
 */
package com.paypal.merchant.sdk.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.emv.MiuraReader;
import com.paypal.merchant.sdk.bond.protocol.CardInfo;
import com.paypal.merchant.sdk.magtek.MagtekReaderManager;
import com.paypal.merchant.sdk.magtek.RoamSwiper;
import com.paypal.merchant.sdk.core.CardReader;
import com.paypal.merchant.sdk.core.CardReaderCallback;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.core.SecureCreditCardImpl;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
/*
 * This class handles callbacks from the card reader devices and drives the reader state machine
 */
public class CreditCardReaders implements CardReaderCallback, CardReader {
  private static final String LOG_TAG = "PPHSDK";
  private RoamSwiper roamSwiper;
  private MagtekReaderManager magtekSwiper;
  private MiuraReader miuraReader;
  /**
   * Static like fsm, so it guards the single state machine shared by every use of this class.
   */
  private static ReentrantLock fsmLock = new ReentrantLock(); /* Mutex for FSM */

  public static final String HEADSET_PLUGGED = "HeadsetPlugged";
  public static final String HEADSET_UNPLUGGED = "HeadsetUnplugged";
  public static final String HEADSET_HAS_MICROPHONE = "HeadsetHasMicrophone";

  // states
  private final int STATE_INITIALIZING = 101;
  private final int STATE_ROAM_INITIALIZING = 102;
  private final int STATE_READER_DETECTED = 103;
  /**
   * Evaluates to -101, the negative of STATE_INITIALIZING, so it cannot equal any of the positive
   * state codes.
   */
  private final int STATE_NONE = 0 - STATE_INITIALIZING;

  /**
   * The constructor replaces this value with STATE_INITIALIZING, then initializeRoamSwiper sets
   * STATE_ROAM_INITIALIZING. onReaderConnectionChanged moves it to STATE_READER_DETECTED and
   * onReaderDetected sets it back.
   */
  private int readerState = STATE_NONE;

  protected ReaderType readerType;
  private ReaderFamily readerFamily;
  /**
   * addCallback keeps duplicates out using contains, and every notification loops over this list
   * directly.
   */
  private ArrayList<CardReader.ReaderListener> listeners;

  @Override
  public ArrayList<CardReaderListener.ReaderTypes> getSupportedReaderTypes() {
    // Returns who we are willing to accept in the results...null for none
    boolean retVal;

    // Read without taking fsmLock, so the answer reflects whatever state was current at this
    // moment.
    ReaderStateMachine.State state = fsm.getState();
    retVal = (state == ReaderStateMachine.States.ROAM_DETECTED ||
            state == ReaderStateMachine.States.MAGTEK_DETECTED ||
            state == ReaderStateMachine.States.MIURA_DETECTED);

    SdkLog.debug("PPHSDKgetReaderAvailable()", "state = [" + state + "]; " + (retVal ? "Returning TRUE" : "Returning FALSE"));
    if (retVal) {
      ArrayList<CardReaderListener.ReaderTypes> readers
              = new ArrayList<>();

      // Example: MIURA_DETECTED gives the one-element list [ChipAndPinReader], and ROAM_DETECTED
      // or MAGTEK_DETECTED give [MagneticCardReader]. Any other state returns null, not an empty
      // list.
      if (state == ReaderStateMachine.States.MAGTEK_DETECTED ||
              state == ReaderStateMachine.States.ROAM_DETECTED) {
        readers.add(CardReaderListener.ReaderTypes.MagneticCardReader);
      } else {
        readers.add(CardReaderListener.ReaderTypes.ChipAndPinReader);
      }

      return readers;
    } else {
      return null;
    }
  }

  @Override
  public void connect(BluetoothDevice bluetoothDevice) {
    /*
     * Will bail if there is no MiuraReader
     */
    if (this.miuraReader == null) {
      SdkLog.debug("PPHSDKconnectToBluetoothReader()", "The App has asked us to try to connect to a Bluetooth device but no MiuraReader to talk to, bailing");
      return;
    }
    this.miuraReader.connectToTerminal(bluetoothDevice);
    // Registers this object as an observer so the Miura driver can report back through the
    // CardReaderCallback methods.
    this.miuraReader.addObserver(this);
  }

  @Override
  public void startScanning() {
    // Send the event to the FSM
    SdkLog.debug(LOG_TAG + "-FSM", "Event:didGetCardRequest");
    // Any exception from the state machine is logged and swallowed, so the caller never sees it,
    // and finally always releases the lock.
    fsmLock.lock();
    try {
      fsm.getCardRequest();
    } catch (Exception e) {
      SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
    } finally {
      fsmLock.unlock();
    }
  }

  @Override
  public void stopScanning() {
    // Send the event to the FSM
    SdkLog.debug(LOG_TAG + "-FSM", "Event:didCancelCardRequest");
    fsmLock.lock();
    try {
      fsm.cancelCardRequest();
    } catch (Exception e) {
      SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
    } finally {
      fsmLock.unlock();
    }
  }

  public void startBluetoothScan() {
    this.miuraReader.requestBatteryLevel();
  }

  public void stopBluetoothScan() {
    this.miuraReader.registerReaderListener();
  }

  private CreditCardReaders() {
    // Initialize our reader families
    fsm = new ReaderStateMachine(this);
    waitingForSwipe = false;
    magtekSwiper = null;
    // Without an adapter miuraReader stays null; connect and onWaitingForSwipeChanged check for
    // that null before use.
    if (BluetoothAdapter.getDefaultAdapter() == null) {
      SdkLog.debug("PPHSDKCreditCardReaders", "This Android doesn't support Bluetooth so mMiuraReader is NULL");
      miuraReader = null;
    } else {
      SdkLog.debug("PPHSDKCreditCardReaders", "This Android supports Bluetooth so get a MiuraReader instance:");
      miuraReader = MiuraReader.getInstance();
    }

    readerState = STATE_INITIALIZING;
    readerType = ReaderType.UnknownReader;
    readerFamily = ReaderFamily.UnknownReaderFamily;
    listeners = new ArrayList<CardReader.ReaderListener>();

    headsetReceiver = new HeadsetPlugReceiver(this);
    Context context = SDKCore.getContext();

    context.registerReceiver(headsetReceiver,
            new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Runs last because it sets readerState to STATE_ROAM_INITIALIZING, overriding the value set
    // above, so the first detection report is accepted.
    initializeRoamSwiper();
  }

  private void initializeRoamSwiper() {

    Boolean reset = true;
    SdkLog.error(LOG_TAG, "about to initializeRoamSwiper. mRoamSwiper = " + roamSwiper);
    // Set a state variable so we know where we are
    readerState = STATE_ROAM_INITIALIZING;
    if (null != roamSwiper) {
      reset = true;
    }
    roamSwiper = RoamSwiper.getInstance(SDKCore.getContext());
    if (reset) {
      // Routes Roam events to this object's CardReaderCallback methods.
      roamSwiper.setListener(this);
      boolean attached = false;
    }
    roamSwiper.start();
  }

  @Override
  public void addCallback(CardReader.ReaderListener readerCallback) {
    // A null callback is ignored, and one already in the list is not added twice.
    if (null == readerCallback) {
      return;
    }

    if (!this.listeners.contains(readerCallback)) {
      SdkLog.debug("PPHSDKCreditCardReaders-FSM", "Added a PayPalReaderListener");
      this.listeners.add(readerCallback);
    }
  }

  @Override
  public void removeCallback(CardReader.ReaderListener readerCallback) {
    // Sanity check
    if (null == readerCallback) {
      return;
    }
    if (this.listeners.contains(readerCallback)) {
      this.listeners.remove(readerCallback);
    }
  }

  private static CreditCardReaders instance;

  /**
   * The first call builds the instance, which registers the headset receiver and starts the Roam
   * swiper; later calls return that same object.
   */
  public static CardReader getInstance() {
    if (null == instance) {
      SdkLog.debug("PPHSDKCreditCardReaders", "Instantiating CreditCardReaders, CreditCardReadersContext");
      instance = new CreditCardReaders();
    }
    return instance;
  }

  private static ReaderStateMachine fsm;

  public static final int HEADSET_EVENT_PLUGGED = 301;
  public static final int HEADSET_EVENT_UNPLUGGED = 302;
  public static final int HEADSET_EVENT_ERROR = -301;

  public static final int HEADSET_STATE_ON = 1;
  public static final int HEADSET_STATE_OFF = 0;

  private boolean headsetAttached = false;
  private HeadsetPlugReceiver headsetReceiver;
  private AudioManager audioManager;

  public static final int HEADSET_MIC_PRESENT = 1;

  private static final boolean FEATURE_ENABLED = true;  
  /**
   * Set by onWaitingForSwipeChanged: false for 0 and true for any other value.
   */
  protected boolean waitingForSwipe;

  @Override
  public void onReaderConnectionChanged(boolean state, ReaderType readerType, ReaderFamily readerFamily) {

    // Acts only while readerState is STATE_ROAM_INITIALIZING. Once it runs, readerState becomes
    // STATE_READER_DETECTED, so later reports are dropped until onReaderDetected resets it.
    if (STATE_ROAM_INITIALIZING != readerState) {
      // got to much going on here. just quit.
      SdkLog.error("PPHSDKCreditCardReaders", "not in the right state....about to quit");
      return;
    } else if (!state) {
      SdkLog.debug("PPHSDKCreditCardReaders", "got a device detected but its not a valid device");
    }

    CardReaderListener.ReaderTypes discoveredReaderType = CardReaderListener.ReaderTypes.UnknownReader;

    // Dispatches on the reported type, not on the stored field; only the Roam and Magtek cases
    // look at the state flag.
    switch (readerType) {
      case RoamPayReader:
        if (state) {
          // A valid Roam report records the type and family and sends detectReaderDevice.
          SdkLog.error("PPHSDKCreditCardReaders", "Looks like we are looking at a ROAM device");
          this.readerType = readerType;
          this.readerFamily = readerFamily;

          // Send the event to the FSM
          SdkLog.debug(LOG_TAG + "-FSM", "Event:didDetectReaderDevice (RoamSwiper)");
          fsmLock.lock();
          try {
            fsm.detectReaderDevice();
          } catch (Exception e) {
            SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
          } finally {
            fsmLock.unlock();
          }
        } else {
          // The audio device is not a Roam, so the Roam swipe stops, the music stream volume goes
          // to its maximum, and the Magtek manager is observed and opened instead.
          SdkLog.error("PPHSDKCreditCardReaders", "We have a device connected but its not a ROAM device");

          SdkLog.debug(LOG_TAG + "-FSM", "Event:didDetectReaderDevice (RoamSwiper)");

          if (null != roamSwiper) {
            roamSwiper.stopSwipe();
          }

          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1);

          this.magtekSwiper = MagtekReaderManager.getInstance(SDKCore.getContext());
          this.magtekSwiper.addObserver(this);
          this.magtekSwiper.openDevice();
        }
        break;
      case MagtekReader:
        // In both branches the type and family are recorded and detectReaderDevice is sent; only
        // discoveredReaderType depends on the flag.
        if (state) {
          this.readerType = readerType;
          this.readerFamily = readerFamily;
          discoveredReaderType = CardReaderListener.ReaderTypes.MagneticCardReader;
          // do something here to tell the reader to connect to us or get
          // status

        } else {
          this.readerType = readerType;
          this.readerFamily = readerFamily;
        }

        // Send the event to the FSM
        SdkLog.debug(LOG_TAG + "-FSM", "Event:didDetectReaderDevice (MagtekReader)");
        fsmLock.lock();
        try {
          fsm.detectReaderDevice();
        } catch (Exception e) {
          SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
        } finally {
          fsmLock.unlock();
        }
        break;
      case MiuraEMVReader:
        // Miura reports are accepted without checking the state flag.
        this.readerType = readerType;
        this.readerFamily = readerFamily;

        // Send the event to the FSM
        SdkLog.debug(LOG_TAG + "-FSM", "Event:didDetectReaderDevice (Miura Reader)");
        fsmLock.lock();
        try {
          fsm.detectReaderDevice();
        } catch (Exception e) {
          SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
        } finally {
          fsmLock.unlock();
        }
        break;
      default:
        break;
    }

    // Reached for every type, including default and a failed Roam check, so any further report
    // waits for onReaderDetected.
    readerState = STATE_READER_DETECTED;
  }

  @Override
  public void onReaderDetected(ReaderType readerType, ReaderFamily readerFamily) {
    // If the state machine's detected state matches the reported type, loseConnection is sent
    // first. Example: in MIURA_DETECTED, a MiuraEMVReader report sends it, but a RoamPayReader
    // report does not.
    ReaderStateMachine.State state = fsm.getState();
    if ((state == ReaderStateMachine.States.ROAM_DETECTED
            && readerType == CardReaderCallback.ReaderType.RoamPayReader)
            || (state == ReaderStateMachine.States.MAGTEK_DETECTED
            && readerType == CardReaderCallback.ReaderType.MagtekReader)
            || (state == ReaderStateMachine.States.MIURA_DETECTED
            && readerType == CardReaderCallback.ReaderType.MiuraEMVReader)) {
      SdkLog.debug(LOG_TAG + "-FSM", "Event:didLoseConnection");
      fsmLock.lock();
      try {
        fsm.loseConnection();
      } catch (Exception e) {
        SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
      } finally {
        fsmLock.unlock();
      }
    }

    // Set the state back to initializing until we get a new configuration
    this.readerState = STATE_ROAM_INITIALIZING;

    // Switches on the stored type from the last accepted detection, not the parameter. Example:
    // stored RoamPayReader with a RoamPayReader/MagneticCardReader report stops the swipe and
    // sends disconnectReaderDevice. A stored MagtekReader restarts the Roam swipe whatever was
    // reported.
    switch (this.readerType) {
      case RoamPayReader: {
        if (ReaderType.RoamPayReader == readerType
                && ReaderFamily.MagneticCardReader == readerFamily) {
          if (null != roamSwiper) {
            roamSwiper.stopSwipe();
          }

          // Send the event to the FSM
          SdkLog.debug(LOG_TAG + "-FSM", "Event:didDisconnectReaderDevice");
          fsmLock.lock();
          try {
            fsm.disconnectReaderDevice();
          } catch (Exception e) {
            SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
          } finally {
            fsmLock.unlock();
          }
        }
        break;
      }
      case MagtekReader: {

        if (null != roamSwiper) {
          roamSwiper.startSwipe();
        }
      }
      break;
      default:
        break;
    }
  }

  @Override
  public void onMessage(String message) {
    SdkLog.error(LOG_TAG, "Decode error? error = " + message);
  }

  @Override
  public void onCardReadCancelled() {
    SdkLog.error(LOG_TAG, "Swipe failed");
    for (CardReader.ReaderListener callback : this.listeners) {
      callback.onCardError(new PPError<CardReaderListener.CardErrors>(CardReaderListener.CardErrors.DecodingFailed));
    }
  }

  /**
   * Holds the last SecureCreditCardImpl until notifySwipeSuccess sends it. It is never cleared, so
   * a later success notice resends the same card.
   */
  private SecureCreditCard pendingCard = null;

  @Override
  public void onCardRead(SecureCreditCard card) {
    //Check the content of the card
    if (card instanceof SecureCreditCardImpl) {
      // Stored before the event so that notifySwipeSuccess sees this card if completeCardSwipe
      // leads to it.
      this.pendingCard = card;
      // Send the event to the FSM
      SdkLog.debug(LOG_TAG + "-FSM", "Event:didCompleteCardSwipe");
      fsmLock.lock();
      try {
        fsm.completeCardSwipe();
      } catch (Exception e) {
        SdkLog.error(LOG_TAG, "Exception thrown trying to tickle the FSM: " + e);
      } finally {
        fsmLock.unlock();
      }
    }

    SdkLog.error(LOG_TAG, "Hey look...we have a card swipe");
  }

  @Override
  public void onError(PPError<CardReaderListener.CardReaderEvents> error) {
    for (CardReader.ReaderListener callback : listeners) {
      callback.onReaderError(error);
    }
  }

  @Override
  public void onReadersUpdated(CardInfo[] cardInfo) {
    for (CardReader.ReaderListener callback : listeners) {
      callback.onReaderResults(cardInfo);
    }
  }

  /**
   * Tracks the headset jack. It attaches the Roam swiper only when an audio device with a
   * microphone is plugged in outside a call.
   */
  class HeadsetPlugReceiver extends BroadcastReceiver {

    private CreditCardReaders creditCardReaders;

    public HeadsetPlugReceiver(CreditCardReaders creditCardReaders) {
      this.creditCardReaders = creditCardReaders;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      try {

        // compareTo returns 0 only for equal strings, so any other action is ignored.
        if (0 != intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG)) {
          // we have gone way wrong somewhere
        } else {
          // Looks like we have a valid event, lets yank out some state information
          int state = 1;
          TelephonyManager tmMgr = (TelephonyManager) context
                  .getSystemService(Context.TELEPHONY_SERVICE);
          int callState = tmMgr.getCallState();

          // Missing extras default to state 1 (plugged) and microphone 0 (none).
          state = intent.getIntExtra("state", 1);

          int mic = intent.getIntExtra("microphone", 0);
          // Example: state 1, mic 1 and no off-hook call attaches the swiper and re-sets its
          // listener. State 1 with mic 0 changes nothing, and state 0 detaches. Other state values
          // are ignored.
          if ((1 == state) && (1 == mic) && (TelephonyManager.CALL_STATE_OFFHOOK != callState)) {
            // Looks like we have something plugged in and he/she can hear us
            roamSwiper.setHeadsetAttached(true);
            roamSwiper.setListener(creditCardReaders);
          } else if (0 == state && null != roamSwiper) {
            roamSwiper.setHeadsetAttached(false);
          }
        }
      } catch (Exception e) {
        // Exceptions are printed and swallowed, so a failure here does not escape onReceive.
        e.printStackTrace();
      }
    }
  }


  protected void logFsmEvent(String event) {
    SdkLog.debug(LOG_TAG + "-FSM", event);
  }

  /**
   * magtekSwiper is assigned only in the non-Roam branch of onReaderConnectionChanged, so this
   * depends on that branch having run.
   */
  protected void swipeCard() {
    magtekSwiper.stopReader();
  }

  protected void announceReaderAttached() {
    SdkLog.debug(LOG_TAG + "-FSM", "Announcing that a Reader was detected");
    for (CardReader.ReaderListener callbacks : listeners) {
      // MiuraEMVReader maps to ChipAndPinReader; every other stored type, including UnknownReader,
      // maps to MagneticCardReader.
      callbacks.onReaderType(ReaderType.MiuraEMVReader == readerType
              ? CardReaderListener.ReaderTypes.ChipAndPinReader : CardReaderListener.ReaderTypes.MagneticCardReader);
    }
  }

  protected void announceReaderDetached() {
    SdkLog.debug(LOG_TAG + "-FSM", "Announcing that a Reader was disconnected");
    for (CardReader.ReaderListener callbacks : listeners) {
      // Detachment goes out through the listeners' onReaderDetected method, using the same type
      // mapping as announceReaderAttached.
      callbacks.onReaderDetected(ReaderType.MiuraEMVReader == readerType
              ? CardReaderListener.ReaderTypes.ChipAndPinReader : CardReaderListener.ReaderTypes.MagneticCardReader);
    }
  }

  protected void verifyMagtekConnected() {
    SdkLog.debug(LOG_TAG + "-FSM", "Trying to verify that a Magtek was actually connected");
    // Like swipeCard, this relies on magtekSwiper having been assigned in
    // onReaderConnectionChanged.
    magtekSwiper.openDevice();
  }

  protected void notifySwipeSuccess() {
    SdkLog.debug(LOG_TAG + "-FSM", "Got a successful card swipe");
    for (CardReader.ReaderListener callbacks : listeners) {
      // pendingCard may still be null if no SecureCreditCardImpl has been read yet.
      callbacks.onCardRead(pendingCard);
    }
  }

  protected void notifySwipeFailure() {
    SdkLog.debug(LOG_TAG + "-FSM", "Got a card swipe failure");
    for (CardReader.ReaderListener callbacks : listeners) {
      callbacks.onCardError(new PPError<CardReaderListener.CardErrors>(CardReaderListener.CardErrors.DecodingFailed));
    }
  }

  /**
   * Only logs; listeners are not told of the error.
   */
  protected void notifyDeviceError() {
    SdkLog.debug(LOG_TAG + "-FSM", "Got some kind of a device error");
  }

  protected void onWaitingForSwipeChanged(int enabled) {
    // 0 means stop and any other value means start. The Miura transaction is stopped or started
    // when a Miura reader exists. Then the Magtek reader is used if one was created, otherwise the
    // Roam swiper. Example: enabled 1 with a Magtek present starts the Miura transaction and opens
    // the Magtek device, leaving Roam untouched.
    if (enabled == 0) {
      SdkLog.debug(LOG_TAG + "-FSM", "SDK tells us we're not waiting for a card swipe");
      waitingForSwipe = false;
      if (this.miuraReader != null) {
        this.miuraReader.stopTransaction();
      }
      if (null == magtekSwiper) {
        if (roamSwiper != null) {
          roamSwiper.stopSwipe();
        }
      } else {
        magtekSwiper.stopReader();
      }

    } else {
      SdkLog.debug(LOG_TAG + "-FSM", "SDK tells us we're waiting for a card swipe");
      waitingForSwipe = true;
      if (this.miuraReader != null) {
        this.miuraReader.startTransaction();
      }

      if (null == magtekSwiper) {
        if (roamSwiper != null) {
          roamSwiper.startSwipe();
        }
      } else {
        magtekSwiper.openDevice();
      }

    }

  }
}
