/*
 * Stand-in for the runtime of the state-machine compiler that generated ReaderStateMachine: the base
 * class of a generated state, known by its name (the id is not kept).
 */
package e;

public abstract class b_2 {
    private final String name;

    protected b_2(String name, int id) {
        this.name = name;
    }

    /** Gives the state's name. */
    public String a() {
        return name;
    }
}
