/*
 * Tracks which card reader is attached and routes reader and swipe events to the owning
 * CreditCardReaders, as a state machine built on the statemap runtime. Each public event method
 * records the event name in mTransition and hands the call to the current state object, whose
 * handler either moves the machine to another state or keeps the current one while calling back
 * into the owner. A move runs the old state's onExit, clears the state, logs the step, then sets
 * the target and runs its onEnter; a kept state is saved, cleared and restored after the action,
 * with no exit or entry action. The state objects in States are static singletons shared by every
 * machine, so per-reader data such as readerType and waitingForSwipe is read from the owner.
 * Events a state does not handle fall back to State's defaults and end in DefaultState's logging
 * handler.
 */
package com.paypal.merchant.sdk.reader;

public class ReaderStateMachine extends statemap.FSMContext
{
    /**
     * Receives every state action and supplies readerType and waitingForSwipe. Being transient, it
     * is left out of Java serialization, so a deserialized machine has no owner until setOwner is
     * called; the constructors do not reject null, only setOwner does.
     */
    private transient CreditCardReaders owner;


    /**
     * Starts in States.START without running any entry action; enterStartState runs it. START does
     * not override onEnter, so for this constructor that call does nothing visible.
     */
    public ReaderStateMachine(CreditCardReaders creditcardreaders)
    {
        super(States.START);
        owner = creditcardreaders;
    }

    /**
     * Resumes in a given state. Its onEnter is not run here; enterStartState runs it, so a machine
     * built with MAGTEK_DETECTED announces the attached reader only once enterStartState is
     * called.
     */
    public ReaderStateMachine(CreditCardReaders creditcardreaders, ReaderStateMachine.State state)
    {
        super(state);
        owner = creditcardreaders;
    }

    /**
     * Used by every state handler to reach the owner; the state objects themselves hold no
     * reference to a machine or owner.
     */
    protected CreditCardReaders getOwner()
    {
        return owner;
    }

    public State getState()
        throws statemap.StateUndefinedException
    {
        // A null mState is reported as StateUndefinedException, so callers never receive a null
        // State from here.
        if(mState == null)
            throw new statemap.StateUndefinedException();
        else
            return (State)mState;
    }

    /**
     * The only way to swap the owner after construction; a null owner is refused here with
     * NullPointerException rather than failing later inside a state handler.
     */
    public void setOwner(CreditCardReaders creditcardreaders)
    {
        if(creditcardreaders == null)
        {
            throw new NullPointerException("null owner");
        } else
        {
            owner = creditcardreaders;
            return;
        }
    }

    /**
     * Runs the entry action of whatever state the machine holds now, which may not be START after
     * the two-argument constructor; it throws StateUndefinedException if no state is set.
     */
    @Override
    public void enterStartState()
    {
        getState().onEnter(this);
    }

    /**
     * No state subclass overrides onCancelCardRequest, so DefaultState handles it everywhere,
     * keeping the state and calling onWaitingForSwipeChanged(0).
     */
    public void cancelCardRequest()
    {
        // mTransition holds the event name only while the handler runs. There is no finally, so
        // when the handler throws (for example TransitionUndefinedException from
        // State.onUnexpectedEvent), mTransition keeps the event name.
        mTransition = "didCancelCardRequest";
        getState().onCancelCardRequest(this);
        mTransition = "";
    }

    /**
     * No subclass overrides onCompleteCardSwipe, so DefaultState decides: notifySwipeSuccess only
     * while the owner's waitingForSwipe is true, otherwise just a log line; the state is kept
     * either way.
     */
    public void completeCardSwipe()
    {
        mTransition = "didCompleteCardSwipe";
        getState().onCompleteCardSwipe(this);
        mTransition = "";
    }

    /**
     * In ROAM_DETECTED, MAGTEK_DETECTED and MIURA_DETECTED the error is only logged; in START,
     * NO_READER and VERIFY_MAGTEK_DETECTED DefaultState also calls notifyDeviceError. No case
     * changes state.
     */
    public void detectDeviceError()
    {
        mTransition = "didDetectDeviceError";
        getState().onDetectDeviceError(this);
        mTransition = "";
    }

    /**
     * Only START, NO_READER and VERIFY_MAGTEK_DETECTED act on this, choosing the target from the
     * owner's readerType at call time, so readerType must be set before calling. In the three
     * detected states the event is logged and ignored.
     */
    public void detectReaderDevice()
    {
        mTransition = "didDetectReaderDevice";
        getState().onDetectReaderDevice(this);
        mTransition = "";
    }

    /**
     * Every state ends in NO_READER, NO_READER included, where DefaultState's handler announces a
     * detach again and re-enters NO_READER.
     */
    public void disconnectReaderDevice()
    {
        mTransition = "didDisconnectReaderDevice";
        getState().onDisconnectReaderDevice(this);
        mTransition = "";
    }

    /**
     * Like completeCardSwipe: notifySwipeFailure is called only when waitingForSwipe is true, and
     * the state is never changed.
     */
    public void failCardSwipe()
    {
        mTransition = "didFailCardSwipe";
        getState().onFailCardSwipe(this);
        mTransition = "";
    }

    /**
     * DefaultState handles this in every state, keeping the state and passing 1 to
     * onWaitingForSwipeChanged, the counterpart of the 0 passed on cancelCardRequest.
     */
    public void getCardRequest()
    {
        mTransition = "didGetCardRequest";
        getState().onGetCardRequest(this);
        mTransition = "";
    }

    /**
     * Takes the same routes as disconnectReaderDevice: each state's handler for this event mirrors
     * its disconnect handler and ends in NO_READER.
     */
    public void loseConnection()
    {
        mTransition = "didLoseConnection";
        getState().onLoseConnection(this);
        mTransition = "";
    }


    /**
     * Reached from START or NO_READER when readerType is MiuraEMVReader. Its entry and exit
     * actions announce attach and detach, and it leaves only on disconnect or lost connection.
     */
    static final class MiuraDetectedState extends DefaultState
    {

        /**
         * Replaces DefaultState's handler with a log-only loopback: the state is restored but
         * notifyDeviceError is not called, and no exit or entry action runs, so the reader is not
         * announced as detached.
         */
        @Override
        protected void onDetectDeviceError(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            ReaderStateMachine.State state = readerstatemachine.getState();
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDetectDeviceError - MiuraDetected->MiuraDetected");
            }
            finally
            {
                readerstatemachine.setState(state);
            }
        }

        @Override
        protected void onDisconnectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // onExit runs while this state is still current and announces the detach; this
            // override does not call announceReaderDetached itself, so the detach is announced
            // once, from onExit.
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDisconnectReaderDevice - MiuraDetected->NoReader");
            }
            finally
            {
                // Setting NO_READER before getState() makes the onEnter below run for NO_READER,
                // which does not override it, so nothing further happens.
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        /**
         * Runs after setState(MIURA_DETECTED), from the finally block of the detecting state's
         * handler.
         */
        @Override
        protected void onEnter(ReaderStateMachine readerstatemachine)
        {
            readerstatemachine.getOwner().announceReaderAttached();
        }

        @Override
        protected void onExit(ReaderStateMachine readerstatemachine)
        {
            readerstatemachine.getOwner().announceReaderDetached();
        }

        /**
         * Same steps as onDisconnectReaderDevice above; only the log text differs.
         */
        @Override
        protected void onLoseConnection(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didLoseConnection - MiuraDetected->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        /**
         * Private, so instances come only from the States constants; name and id are passed on to
         * statemap.State.
         */
        private MiuraDetectedState(String name, int id)
        {
            super(name, id);
        }
    }


    /**
     * Entered from START, NO_READER or VERIFY_MAGTEK_DETECTED when readerType is RoamPayReader;
     * behaves like MiuraDetectedState, with its own log texts.
     */
    static final class RoamDetectedState extends DefaultState
    {

        @Override
        protected void onDetectDeviceError(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            ReaderStateMachine.State state = readerstatemachine.getState();
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDetectDeviceError - RoamDetected->RoamDetected");
            }
            finally
            {
                // Puts back the same singleton captured above, so the state is unchanged and
                // onEnter is not run again.
                readerstatemachine.setState(state);
            }
        }

        @Override
        protected void onDisconnectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDisconnectReaderDevice - RoamDetected->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        @Override
        protected void onEnter(ReaderStateMachine readerstatemachine)
        {
            readerstatemachine.getOwner().announceReaderAttached();
        }

        @Override
        protected void onExit(ReaderStateMachine readerstatemachine)
        {
            readerstatemachine.getOwner().announceReaderDetached();
        }

        @Override
        protected void onLoseConnection(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didLoseConnection - RoamDetected->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        private RoamDetectedState(String name, int id)
        {
            super(name, id);
        }
    }


    /**
     * Reached only through VERIFY_MAGTEK_DETECTED once a Magtek reader is confirmed. It differs
     * from the other detected states in its exit action, which also calls swipeCard.
     */
    static final class MagtekDetectedState extends DefaultState
    {

        /**
         * Log-only loopback, as in the other detected states; notifyDeviceError is not called.
         */
        @Override
        protected void onDetectDeviceError(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            ReaderStateMachine.State state = readerstatemachine.getState();
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDetectDeviceError - MagtekDetected->MagtekDetected");
            }
            finally
            {
                readerstatemachine.setState(state);
            }
        }

        @Override
        protected void onDisconnectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // This onExit is MagtekDetectedState's own, so leaving by disconnect announces the
            // detach and then calls swipeCard before the state is cleared.
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDisconnectReaderDevice - MagtekDetected->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        @Override
        protected void onEnter(ReaderStateMachine readerstatemachine)
        {
            readerstatemachine.getOwner().announceReaderAttached();
        }

        @Override
        protected void onExit(ReaderStateMachine readerstatemachine)
        {
            // swipeCard runs after announceReaderDetached and while MAGTEK_DETECTED is still
            // current, since handlers call onExit before clearState. If it throws, clearState and
            // the move to NO_READER are skipped and the machine stays in MAGTEK_DETECTED.
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            creditcardreaders.announceReaderDetached();
            creditcardreaders.swipeCard();
        }

        @Override
        protected void onLoseConnection(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didLoseConnection - MagtekDetected->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        private MagtekDetectedState(String name, int id)
        {
            super(name, id);
        }
    }


    /**
     * Holding state between a first Magtek detection and its confirmation: onEnter asks the owner
     * to verify the reader, and a later detectReaderDevice event settles the type. It has no exit
     * action of its own, so leaving it announces nothing.
     */
    private static final class VerifyMagtekDetectedState extends DefaultState
    {

        @Override
        protected void onDetectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // readerType is read again on this second detection. Example: NO_READER with
            // MagtekReader comes here, then a second detection with MagtekReader lands in
            // MAGTEK_DETECTED, whose onEnter announces the attached reader; RoamPayReader instead
            // switches to ROAM_DETECTED.
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.MagtekReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - VerifyMagtekDetected->Magtek");
                }
                finally
                {
                    readerstatemachine.setState(States.MAGTEK_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.RoamPayReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - NoReader->RoamDetected");
                }
                finally
                {
                    readerstatemachine.setState(States.ROAM_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            {
                // Any other readerType, MiuraEMVReader included, goes through
                // State.onDetectReaderDevice to DefaultState.onUnexpectedEvent, which logs and
                // stays in this state.
                super.onDetectReaderDevice(readerstatemachine);
            }
        }

        @Override
        protected void onDisconnectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // onExit here is the empty State default and this override leaves out
            // announceReaderDetached, so no detach is announced on the way to NO_READER.
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDisconnectReaderDevice - VerifyMagtekDetected->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        /**
         * Called after setState(VERIFY_MAGTEK_DETECTED) in the caller's finally block, so an event
         * sent from inside verifyMagtekConnected is dispatched to this state.
         */
        @Override
        protected void onEnter(ReaderStateMachine readerstatemachine)
        {
            readerstatemachine.getOwner().verifyMagtekConnected();
        }

        /**
         * Same steps as the disconnect handler above; only the log text differs.
         */
        @Override
        protected void onLoseConnection(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didLoseConnection - VerifyMagtekDetected->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        private VerifyMagtekDetectedState(String name, int id)
        {
            super(name, id);
        }
    }


    /**
     * Resting state after a reader goes away. Only detectReaderDevice is overridden; disconnect
     * and lost connection fall to DefaultState, which re-enters NO_READER after announcing a
     * detach.
     */
    private static final class NoReaderState extends DefaultState
    {

        @Override
        protected void onDetectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // Same three-way choice as StartState: RoamPayReader and MiuraEMVReader go straight to
            // their detected states, while MagtekReader first passes through
            // VERIFY_MAGTEK_DETECTED.
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.RoamPayReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - NoReader->RoamDetected");
                }
                finally
                {
                    readerstatemachine.setState(States.ROAM_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.MagtekReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - NoReader->VerifyMagtekDetected");
                }
                finally
                {
                    readerstatemachine.setState(States.VERIFY_MAGTEK_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.MiuraEMVReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - NoReader->MiuraDetected");
                }
                finally
                {
                    readerstatemachine.setState(States.MIURA_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            {
                // Any other readerType leaves the machine in NO_READER, logged as an ignored
                // event.
                super.onDetectReaderDevice(readerstatemachine);
            }
        }

        private NoReaderState(String name, int id)
        {
            super(name, id);
        }
    }


    /**
     * Initial state of the one-argument constructor; it has no entry or exit action.
     */
    private static final class StartState extends DefaultState
    {

        @Override
        protected void onDetectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.RoamPayReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - Start->Roam");
                }
                finally
                {
                    readerstatemachine.setState(States.ROAM_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.MagtekReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - Start->VerifyMagtekDetected");
                }
                finally
                {
                    readerstatemachine.setState(States.VERIFY_MAGTEK_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            if(creditcardreaders.readerType == com.paypal.merchant.sdk.core.CardReaderCallback.ReaderType.MiuraEMVReader)
            {
                readerstatemachine.getState().onExit(readerstatemachine);
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("onDeviceDetected - Start->MiuraDetected");
                }
                finally
                {
                    readerstatemachine.setState(States.MIURA_DETECTED);
                    readerstatemachine.getState().onEnter(readerstatemachine);
                }
            } else
            {
                // A readerType outside the three listed keeps the machine in START, logged as an
                // ignored event.
                super.onDetectReaderDevice(readerstatemachine);
            }
        }

        @Override
        protected void onDisconnectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            // Unlike DefaultState's handler this one does not call announceReaderDetached, so
            // going from START to NO_READER reports nothing to the owner.
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDisconnectReaderDevice - Start->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        @Override
        protected void onLoseConnection(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didLoseConnection - Start->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        private StartState(String name, int id)
        {
            super(name, id);
        }
    }


    // Handlers shared by all reader states; the current state is cleared while a
    // transition runs and then restored or replaced by the target state.
    protected static class DefaultState extends State
    {

        /**
         * The current state is captured before clearState() so the finally block can restore it
         * even if a callback throws; the exception still reaches the caller. While cleared, a
         * nested event sent from a callback reaches getState() and throws StateUndefinedException.
         */
        @Override
        protected void onCancelCardRequest(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            ReaderStateMachine.State state = readerstatemachine.getState();
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didCancelCardRequest - <no state change>");
                // Called after the log line; if logFsmEvent throws, onWaitingForSwipeChanged is
                // skipped but the state is still restored.
                creditcardreaders.onWaitingForSwipeChanged(0);
            }
            finally
            {
                readerstatemachine.setState(state);
            }
        }

        @Override
        protected void onCompleteCardSwipe(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // The owner's waitingForSwipe flag is read before the state is cleared; when false the
            // swipe is only logged and notifySwipeSuccess is not called.
            if(creditcardreaders.waitingForSwipe)
            {
                ReaderStateMachine.State state = readerstatemachine.getState();
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("didCompleteCardSwipe - <no state change>");
                    creditcardreaders.notifySwipeSuccess();
                }
                finally
                {
                    readerstatemachine.setState(state);
                }
            } else
            {
                ReaderStateMachine.State state = readerstatemachine.getState();
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("didCompleteCardSwipe, but not waiting for a card - <no state change>");
                }
                finally
                {
                    readerstatemachine.setState(state);
                }
            }
        }

        /**
         * Used by START, NO_READER and VERIFY_MAGTEK_DETECTED; the detected states override it
         * with a log-only version that skips notifyDeviceError.
         */
        @Override
        protected void onDetectDeviceError(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            ReaderStateMachine.State state = readerstatemachine.getState();
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didDetectDeviceError - <no state change>");
                creditcardreaders.notifyDeviceError();
            }
            finally
            {
                readerstatemachine.setState(state);
            }
        }

        @Override
        protected void onDisconnectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // The exit action of the state being left runs first, before clearState() and before
            // any logging of the transition.
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                // The states whose onExit announces a detach all override this handler, so on this
                // default path, used by NO_READER, the detach is announced once, here.
                creditcardreaders.announceReaderDetached();
                creditcardreaders.logFsmEvent("didDisconnectReaderDevice - <current state>->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                // The target's onEnter runs in the finally block after setState(...), so it still
                // runs when the logging above throws. getState() here already returns NO_READER.
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        @Override
        protected void onFailCardSwipe(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            // Mirrors onCompleteCardSwipe: the flag chooses between notifySwipeFailure and a plain
            // log, and both branches restore the captured state.
            if(creditcardreaders.waitingForSwipe)
            {
                ReaderStateMachine.State state = readerstatemachine.getState();
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("didFailCardSwipe - <no state change>");
                    creditcardreaders.notifySwipeFailure();
                }
                finally
                {
                    readerstatemachine.setState(state);
                }
            } else
            {
                ReaderStateMachine.State state = readerstatemachine.getState();
                readerstatemachine.clearState();
                try
                {
                    creditcardreaders.logFsmEvent("didFailCardSwipe - <no state change>");
                }
                finally
                {
                    readerstatemachine.setState(state);
                }
            }
        }

        @Override
        protected void onGetCardRequest(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            ReaderStateMachine.State state = readerstatemachine.getState();
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("didGetCardRequest - <no state change>");
                creditcardreaders.onWaitingForSwipeChanged(1);
            }
            finally
            {
                readerstatemachine.setState(state);
            }
        }

        /**
         * Same order as onDisconnectReaderDevice: exit action, then announce and log, then
         * setState(States.NO_READER) and the new state's onEnter.
         */
        @Override
        protected void onLoseConnection(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            readerstatemachine.getState().onExit(readerstatemachine);
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.announceReaderDetached();
                creditcardreaders.logFsmEvent("didLoseConnection - <current state>->NoReader");
            }
            finally
            {
                readerstatemachine.setState(States.NO_READER);
                readerstatemachine.getState().onEnter(readerstatemachine);
            }
        }

        /**
         * Events a state does not handle reach this through State's defaults and are only logged.
         * The state is put back by setState(state) in the finally block. Example: a RoamPayReader
         * detected while already in ROAM_DETECTED is logged as ignored, and the state stays
         * ROAM_DETECTED.
         */
        @Override
        protected void onUnexpectedEvent(ReaderStateMachine readerstatemachine)
        {
            CreditCardReaders creditcardreaders = readerstatemachine.getOwner();
            ReaderStateMachine.State state = readerstatemachine.getState();
            readerstatemachine.clearState();
            try
            {
                creditcardreaders.logFsmEvent("Default - Ignoring this Event!");
            }
            finally
            {
                readerstatemachine.setState(state);
            }
        }

        /**
         * Protected so the concrete state classes above can pass their name and id through.
         */
        protected DefaultState(String name, int id)
        {
            super(name, id);
        }
    }


    /**
     * Base of every reader state: each event handler defaults to onUnexpectedEvent, and onEnter
     * and onExit default to doing nothing, so a subclass overrides only the events and actions it
     * handles.
     */
    public abstract static class State extends statemap.State
    {

        protected void onCancelCardRequest(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        protected void onCompleteCardSwipe(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        protected void onDetectDeviceError(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        protected void onDetectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        protected void onDisconnectReaderDevice(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        /**
         * START and NO_READER keep both empty defaults and VERIFY_MAGTEK_DETECTED keeps the empty
         * onExit, so those steps call nothing on the owner.
         */
        protected void onEnter(ReaderStateMachine readerstatemachine)
        {
        }

        protected void onExit(ReaderStateMachine readerstatemachine)
        {
        }

        protected void onFailCardSwipe(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        protected void onGetCardRequest(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        protected void onLoseConnection(ReaderStateMachine readerstatemachine)
        {
            onUnexpectedEvent(readerstatemachine);
        }

        protected void onUnexpectedEvent(ReaderStateMachine readerstatemachine)
        {
            // Reached only from State subclasses that do not override it. Every constant in States
            // extends DefaultState, whose override logs and keeps the state instead of throwing
            // TransitionUndefinedException.
            throw new statemap.TransitionUndefinedException((new StringBuilder()).append("State: ").append(readerstatemachine.getState().getName()).append(", Transition: ").append(readerstatemachine.getTransition()).toString());
        }

        protected State(String name, int id)
        {
            super(name, id);
        }
    }


    /**
     * Holds one shared instance per state, created once when States is initialized; every
     * ReaderStateMachine points at these same objects, and the state classes hold no fields, so
     * sharing them carries no per-machine data.
     */
    abstract static class States
    {

        /**
         * Ids 0 to 5 follow declaration order; the ReaderMap. names are what getName() returns in
         * TransitionUndefinedException messages.
         */
        public static final StartState START = new StartState("ReaderMap.Start", 0);
        public static final NoReaderState NO_READER = new NoReaderState("ReaderMap.NoReader", 1);
        public static final RoamDetectedState ROAM_DETECTED = new RoamDetectedState("ReaderMap.RoamDetected", 2);
        public static final VerifyMagtekDetectedState VERIFY_MAGTEK_DETECTED = new VerifyMagtekDetectedState("ReaderMap.VerifyMagtekDetected", 3);
        public static final MagtekDetectedState MAGTEK_DETECTED = new MagtekDetectedState("ReaderMap.MagtekDetected", 4);
        public static final MiuraDetectedState MIURA_DETECTED = new MiuraDetectedState("ReaderMap.MiuraDetected", 5);
        /**
         * Id -1 sets this apart from the six states above; it is the only plain DefaultState
         * instance.
         */
        private static final DefaultState DEFAULT = new DefaultState("ReaderMap.Default", -1);
    }

}
