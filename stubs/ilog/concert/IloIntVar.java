package ilog.concert;

import com.google.ortools.linearsolver.MPVariable;

/**
 * Stand-in (stubs/) for IBM ILOG CPLEX's IloIntVar: an integer OR-Tools variable.
 */
public class IloIntVar extends IloNumVar {

    public IloIntVar(MPVariable var) {
        super(var);
    }
}
