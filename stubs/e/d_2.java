/*
 * Stand-in for the runtime of the state-machine compiler that generated ReaderStateMachine: thrown
 * when a state has no handler for an event.
 */
package e;

public class d_2 extends RuntimeException {
    public d_2(String message) {
        super(message);
    }
}
