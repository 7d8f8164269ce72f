package ProOF.cplex;

import ProOF.com.Linker.LinkerResults;
import ProOF.com.language.Node;

import ilog.concert.IloException;

/**
 * A method written as one MILP: model() builds it on cpx, solve() runs it once every node has
 * started, and results reports the solver's status and objective.
 */
public abstract class CplexFull extends Node {

    protected ProOFCplex cpx;

    public CplexFull() throws IloException {
        // Each method owns one solver model from construction on.
        cpx = new ProOFCplex();
    }

    public abstract void model() throws Exception;

    public void solve() throws Exception {
        // The model is built again on every call to solve.
        model();
        if (!cpx.solve()) {
            // A run with no solution becomes an IllegalStateException, which the Runner prints
            // before exiting with status 1.
            throw new IllegalStateException(name() + " found no solution: " + cpx.getStatus());
        }
    }

    @Override
    public void results(LinkerResults link) throws Exception {
        link.add("status", cpx.getStatus());
        // getObjValue needs a solution, so results must come after a successful solve().
        link.add("objective", cpx.getObjValue());
    }
}
