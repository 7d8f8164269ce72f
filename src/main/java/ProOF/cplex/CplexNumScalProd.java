package ProOF.cplex;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

/**
 * f = u.u, each square taken on [-max, max] in N pieces. The square is convex, so each piece
 * bounds its part from below and f is exact where it is minimised.
 */
public class CplexNumScalProd {

    public final IloNumVar f;
    private final String name;
    private final IloNumExpr u[];

    public CplexNumScalProd(ProOFCplex cplex, String name, int N, double max, IloNumExpr... u) {
        this.name = name;
        this.u = u;
        f = cplex.numVar(0, Double.POSITIVE_INFINITY, name);
        IloNumExpr sum = null;
        for (int i = 0; i < u.length; i++) {
            // One variable per component, at least 0 like the square itself.
            IloNumVar sqr = cplex.numVar(0, Double.POSITIVE_INFINITY, name + "[" + i + "]");
            for (int k = 0; k < N; k++) {
                // The chord from a to b of the square: (a + b) * u - a * b.
                double a = -max + 2 * max * k / N;
                double b = -max + 2 * max * (k + 1) / N;
                // This is sqr >= (a + b) * u - a * b; with max = 1 and N = 2 the rows are sqr >=
                // -u and sqr >= u, exact at -1, 0 and 1.
                cplex.addGe(cplex.sum(sqr, cplex.prod(-(a + b), u[i])), -a * b);
            }
            // sum starts null and Sum leaves a null side out, so the first square stands alone.
            sum = cplex.Sum(sum, sqr);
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
