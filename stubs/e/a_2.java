/*
 * Stand-in for the runtime of the state-machine compiler that generated ReaderStateMachine: the base
 * class of a generated machine (its context). No registry serves it under this short name.
 */
package e;

public abstract class a_2 {
    /** The current state; null while a transition runs. */
    protected b_2 b;
    /** The name of the event being handled; empty between events. */
    protected String c = "";

    protected a_2(b_2 state) {
        b = state;
    }

    /** Enters the start state. */
    public abstract void a();

    /** Sets the current state. */
    public void a(b_2 state) {
        b = state;
    }

    /** Clears the current state while a transition runs. */
    public void r() {
        b = null;
    }

    /** Gives the name of the event being handled. */
    public String q() {
        return c;
    }
}
