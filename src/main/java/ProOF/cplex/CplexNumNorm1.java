/*
 * Builds f as the sum of one nonnegative variable per component, each bounded below by u[i] and by
 * -u[i]. f equals |u|_1 only when an objective pushes it down, and otherwise may lie above it;
 * print reports u and f after a solve.
 */
package ProOF.cplex;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

/**
 * f = |u|_1: each |u[i]| bounded from below by u[i] and -u[i], so f is exact where it is
 * minimised.
 */
public class CplexNumNorm1 {

    public final IloNumVar f;
    private final String name;
    private final IloNumExpr u[];

    public CplexNumNorm1(ProOFCplex cplex, String name, IloNumExpr... u) {
        this.name = name;
        this.u = u;
        f = cplex.numVar(0, Double.POSITIVE_INFINITY, name);
        IloNumExpr sum = null;
        for (int i = 0; i < u.length; i++) {
            IloNumVar abs = cplex.numVar(0, Double.POSITIVE_INFINITY, name + "[" + i + "]");
            cplex.addGe(abs, u[i]);
            // This is abs >= -u[i]: for u[i] = -3 it gives abs >= 3, while abs >= u[i] gives abs
            // >= -3.
            cplex.addGe(cplex.sum(abs, u[i]), 0);
            sum = cplex.Sum(sum, abs);
        }
        cplex.addEq(f, sum);
    }

    public void print(ProOFCplex cplex) throws IloException {
        for (int i = 0; i < u.length; i++) {
            System.out.printf("u[%d] = %g\n", i, cplex.getValue(u[i]));
        }
        System.out.printf("%s = %g\n", name, cplex.getValue(f));
    }
}
