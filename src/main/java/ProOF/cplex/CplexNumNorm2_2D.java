package ProOF.cplex;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

/**
 * f = |(u0, u1)| by an N-sided polygon: f is at least the projection of u on each of N unit
 * directions, so where f is minimised it is the largest of them, within a factor cos(pi/N) of
 * the norm. u is taken on [-max, max]^2, so f stays below sqrt(2)*max.
 */
public class CplexNumNorm2_2D {

    public final IloNumVar f;
    private final String name;
    private final IloNumExpr u0;
    private final IloNumExpr u1;

    public CplexNumNorm2_2D(ProOFCplex cplex, String name, int N, double max, IloNumExpr u0, IloNumExpr u1) {
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        // The bound costs nothing: with |u0| and |u1| at most max, the norm never exceeds sqrt(2)
        // * max.
        f = cplex.numVar(0, Math.sqrt(2) * max, name);
        for (int n = 0; n < N; n++) {
            // The N directions are evenly spaced; N = 4 gives 0, 90, 180 and 270 degrees, so f >=
            // max(|u0|, |u1|).
            double a = 2 * Math.PI * n / N;
            // This is only a lower bound, so f equals the polygon value only where the objective
            // pushes it down.
            cplex.addGe(f, cplex.sum(cplex.prod(Math.cos(a), u0), cplex.prod(Math.sin(a), u1)));
        }
    }

    public void print(ProOFCplex cplex) throws IloException {
        System.out.printf("u0 = %g\n", cplex.getValue(u0));
        System.out.printf("u1 = %g\n", cplex.getValue(u1));
        System.out.printf("%s = %g (norm %g)\n", name, cplex.getValue(f),
                Math.hypot(cplex.getValue(u0), cplex.getValue(u1)));
    }
}
