/*
 * Stand-in for the runtime of the state-machine compiler that generated ReaderStateMachine: thrown
 * when the machine is asked for its state while it has none.
 */
package e;

public class c_2 extends RuntimeException {
    public c_2() {
        super("State undefined");
    }
}
