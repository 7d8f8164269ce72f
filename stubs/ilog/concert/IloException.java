package ilog.concert;

/**
 * Stand-in (stubs/) for IBM ILOG CPLEX's IloException, written from this project's calls.
 */
public class IloException extends Exception {

    public IloException(String message) {
        super(message);
    }
}
