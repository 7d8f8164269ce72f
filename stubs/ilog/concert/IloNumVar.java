package ilog.concert;

import com.google.ortools.linearsolver.MPVariable;

/**
 * Stand-in (stubs/) for IBM ILOG CPLEX's IloNumVar: an OR-Tools variable seen as the expression
 * 1 * var.
 */
public class IloNumVar extends IloNumExpr {

    public final MPVariable var;

    public IloNumVar(MPVariable var) {
        this.var = var;
        terms.put(this, 1.0);
    }

    public void setLB(double lb) {
        var.setLb(lb);
    }

    public void setUB(double ub) {
        var.setUb(ub);
    }
}
