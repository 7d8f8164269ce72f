package ProOF.cplex;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

/**
 * A function given by its values f(n) at the N+1 points x(n), n = 0..N in increasing order: f
 * follows the table exactly, by linear interpolation inside the one piece that x falls in.
 */
public abstract class CplexIntFunction {

    public final int N;
    public final IloNumVar x;
    public final IloNumVar f;
    private final String name;
    private final IloNumVar lambda[];

    /**
     * N must be at least 1, since there are N pieces and exactly one must be picked.
     */
    public CplexIntFunction(ProOFCplex cplex, int N, String name) throws IloException {
        this.N = N;
        this.name = name;
        x = cplex.numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, name + ".x");
        f = cplex.numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, name + ".f");
        // x and f are convex combinations of the points; only the two ends of one piece may weigh.
        lambda = cplex.numVarArray(N + 1, 0, 1, name + ".l");
        IloIntVar piece[] = cplex.boolVarArray(N, name + ".z");
        IloNumExpr sumX = null, sumF = null, sumL = null, sumZ = null;
        for (int n = 0; n <= N; n++) {
            sumX = cplex.SumProd(sumX, x(n), lambda[n]);
            sumF = cplex.SumProd(sumF, f(n), lambda[n]);
            sumL = cplex.Sum(sumL, lambda[n]);
            IloNumExpr near = n > 0 ? piece[n - 1] : null;
            // A point may weigh only if a piece next to it is picked; the end points have one
            // neighbour each. For example, with N = 3 and piece[1] = 1, only lambda[1] and
            // lambda[2] can be non-zero.
            cplex.addLe(lambda[n], n < N ? cplex.Sum(near, piece[n]) : near);
            sumZ = n < N ? cplex.Sum(sumZ, piece[n]) : sumZ;
        }
        cplex.addEq(x, sumX);
        cplex.addEq(f, sumF);
        cplex.addEq(sumL, 1);
        // The weights sum to 1 and exactly one piece is picked. For example, with points (0,0),
        // (2,4), (4,4) and x = 1, piece 0 is picked, the weights are 0.5 and 0.5, and f = 2.
        cplex.addEq(sumZ, 1);
    }

    /**
     * This is called from the constructor, before a subclass's own fields are set, so x(n) and
     * f(n) may use only what is ready by then.
     */
    public abstract double x(int n);

    public abstract double f(int n);

    /**
     * Prints x and f as solved, then the table with the weight of each point.
     */
    public void print(ProOFCplex cplex) throws IloException {
        System.out.printf("%s: x = %g f = %g\n", name, cplex.getValue(x), cplex.getValue(f));
        for (int n = 0; n <= N; n++) {
            System.out.printf("%4d %12g %12g %8g\n", n, x(n), f(n), cplex.getValue(lambda[n]));
        }
    }
}
