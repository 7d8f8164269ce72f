/*
 * Unlike IBM ILOG CPLEX, whose IloCplex.getStatus returns an IloCplex.Status, getStatus here
 * returns the OR-Tools status as a String.
 */
package ilog.cplex;

import com.google.ortools.Loader;
import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in (stubs/) for IBM ILOG CPLEX's IloCplex, which no registry serves: only the members
 * this project calls, written from those calls. Variables and rows go straight into an OR-Tools
 * MPSolver and solve() hands the model on to SCIP.
 * OR-Tools has no incumbent callback in Java: use(callback) keeps the callback and solve() calls
 * its main() once, with the solution found, instead of at every new incumbent.
 */
public class IloCplex {

    static {
        Loader.loadNativeLibraries();
    }

    private final MPSolver solver;
    private IncumbentCallback callback;
    private MPSolver.ResultStatus status = MPSolver.ResultStatus.NOT_SOLVED;

    public IloCplex() throws IloException {
        solver = MPSolver.createSolver("SCIP");
        if (solver == null) {
            throw new IloException("SCIP is not available in OR-Tools");
        }
        solver.enableOutput();
    }

    public IloNumVar numVar(double lb, double ub, String name) {
        return new IloNumVar(solver.makeNumVar(lb, ub, name));
    }

    public IloIntVar boolVar(String name) {
        return new IloIntVar(solver.makeIntVar(0, 1, name));
    }

    public IloNumExpr sum(IloNumExpr... exprs) {
        IloNumExpr sum = new IloNumExpr();
        for (IloNumExpr e : exprs) {
            for (Map.Entry<IloNumVar, Double> t : e.terms.entrySet()) {
                sum.terms.merge(t.getKey(), t.getValue(), Double::sum);
            }
            sum.constant += e.constant;
        }
        return sum;
    }

    public IloNumExpr sum(IloNumExpr e, double v) {
        IloNumExpr sum = sum(e);
        sum.constant += v;
        return sum;
    }

    public IloNumExpr sum(double v, IloNumExpr e) {
        return sum(e, v);
    }

    public IloNumExpr prod(double c, IloNumExpr e) {
        IloNumExpr prod = new IloNumExpr();
        for (Map.Entry<IloNumVar, Double> t : e.terms.entrySet()) {
            prod.terms.put(t.getKey(), c * t.getValue());
        }
        prod.constant = c * e.constant;
        return prod;
    }

    public IloNumExpr prod(IloNumExpr e, double c) {
        return prod(c, e);
    }

    /**
     * Adds lb <= e <= ub as one OR-Tools row, with e's constant moved to the bounds.
     */
    private void addRange(double lb, IloNumExpr e, double ub, String name) {
        MPConstraint row = solver.makeConstraint(lb - e.constant, ub - e.constant, name == null ? "" : name);
        for (Map.Entry<IloNumVar, Double> t : e.terms.entrySet()) {
            row.setCoefficient(t.getKey().var, t.getValue());
        }
    }

    /**
     * In IBM ILOG CPLEX the addEq, addLe and addGe methods return the added IloRange. Here they
     * return nothing, so callers cannot keep a handle on the row.
     */
    public void addEq(IloNumExpr a, IloNumExpr b, String name) {
        addRange(0, sum(a, prod(-1, b)), 0, name);
    }

    public void addEq(IloNumExpr a, IloNumExpr b) {
        addEq(a, b, null);
    }

    public void addEq(IloNumExpr a, double v) {
        addRange(v, a, v, null);
    }

    public void addLe(IloNumExpr a, IloNumExpr b, String name) {
        addRange(Double.NEGATIVE_INFINITY, sum(a, prod(-1, b)), 0, name);
    }

    public void addLe(IloNumExpr a, IloNumExpr b) {
        addLe(a, b, null);
    }

    public void addLe(IloNumExpr a, double v, String name) {
        addRange(Double.NEGATIVE_INFINITY, a, v, name);
    }

    public void addLe(IloNumExpr a, double v) {
        addLe(a, v, null);
    }

    public void addGe(IloNumExpr a, IloNumExpr b, String name) {
        addRange(0, sum(a, prod(-1, b)), Double.POSITIVE_INFINITY, name);
    }

    public void addGe(IloNumExpr a, IloNumExpr b) {
        addGe(a, b, null);
    }

    public void addGe(IloNumExpr a, double v, String name) {
        addRange(v, a, Double.POSITIVE_INFINITY, name);
    }

    public void addGe(IloNumExpr a, double v) {
        addGe(a, v, null);
    }

    private void objective(IloNumExpr e, boolean minimize) {
        MPObjective obj = solver.objective();
        obj.clear();
        for (Map.Entry<IloNumVar, Double> t : e.terms.entrySet()) {
            obj.setCoefficient(t.getKey().var, t.getValue());
        }
        obj.setOffset(e.constant);
        obj.setOptimizationDirection(!minimize);
    }

    public void addMinimize(IloNumExpr e) {
        objective(e, true);
    }

    public void addMaximize(IloNumExpr e) {
        objective(e, false);
    }

    /**
     * Solves with SCIP; true when a solution was found. A kept incumbent callback then runs once.
     */
    public boolean solve() throws IloException {
        status = solver.solve();
        if (found() && callback != null) {
            callback.main();
        }
        return found();
    }

    public String getStatus() {
        return status.toString();
    }

    private boolean found() {
        return status == MPSolver.ResultStatus.OPTIMAL || status == MPSolver.ResultStatus.FEASIBLE;
    }

    private void checkSolution() throws IloException {
        if (!found()) {
            throw new IloException("no solution to read: " + status);
        }
    }

    public double getValue(IloNumExpr e) throws IloException {
        checkSolution();
        double value = e.constant;
        for (Map.Entry<IloNumVar, Double> t : e.terms.entrySet()) {
            value += t.getValue() * t.getKey().var.solutionValue();
        }
        return value;
    }

    public double[] getValues(IloNumVar[] vars) throws IloException {
        double[] values = new double[vars.length];
        for (int i = 0; i < vars.length; i++) {
            values[i] = getValue(vars[i]);
        }
        return values;
    }

    public double getObjValue() throws IloException {
        checkSolution();
        return solver.objective().value();
    }

    /**
     * Writes the model as LP text.
     */
    public void exportModel(String file) throws IloException {
        try {
            // IBM ILOG CPLEX picks the export format from the file's extension. Here every file
            // name gets LP text.
            Files.writeString(Path.of(file), solver.exportModelAsLpFormat(false));
        } catch (IOException ex) {
            throw new IloException(ex.toString());
        }
    }

    /**
     * null silences the solver's log; any stream turns it back on (SCIP writes to the process's
     * own standard output).
     */
    public void setOut(OutputStream out) {
        if (out == null) {
            solver.suppressOutput();
        } else {
            solver.enableOutput();
        }
    }

    public void setWarning(OutputStream out) {
        // IBM ILOG CPLEX keeps a separate warning stream. Here the stream is ignored, and the call
        // switches the whole solver log on or off, exactly as setOut does.
        setOut(out);
    }

    public void use(IncumbentCallback callback) {
        callback.cplex = this;
        this.callback = callback;
    }

    public static abstract class IncumbentCallback {

        private IloCplex cplex;

        protected abstract void main() throws IloException;

        protected double getValue(IloNumExpr e) throws IloException {
            return cplex.getValue(e);
        }
    }
}
