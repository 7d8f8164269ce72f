package ProOF.cplex;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

/**
 * A function given by its values f(n,m) on the (N+1) x (M+1) grid of points (x(n), y(m)), both
 * increasing: f follows the table exactly, by linear interpolation on the triangle that (x, y)
 * falls in. Each cell is cut in two along the diagonal joining its corners with n+m even (the
 * union jack triangulation), so that one binary picks the triangle in every cell.
 */
public abstract class CplexIntFunction2D {

    public final int N;
    public final int M;
    public final IloNumVar x;
    public final IloNumVar y;
    public final IloNumVar f;
    private final String name;
    private final IloNumVar lambda[][];

    /**
     * N and M must each be at least 1, since interval() picks one of N (and M) intervals.
     */
    public CplexIntFunction2D(ProOFCplex cplex, int N, int M, String name) throws IloException {
        this.N = N;
        this.M = M;
        this.name = name;
        x = cplex.numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, name + ".x");
        y = cplex.numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, name + ".y");
        f = cplex.numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, name + ".f");
        // f is a convex combination of the grid points; x and y follow from its column and row
        // weights.
        lambda = cplex.numVarArray(N + 1, M + 1, 0, 1, name + ".l");
        IloNumExpr sumF = null;
        IloNumExpr col[] = new IloNumExpr[N + 1];
        IloNumExpr row[] = new IloNumExpr[M + 1];
        // The corners off the diagonals: (even n, odd m) and (odd n, even m).
        IloNumExpr evenOdd = null, oddEven = null;
        for (int n = 0; n <= N; n++) {
            for (int m = 0; m <= M; m++) {
                IloNumVar l = lambda[n][m];
                sumF = cplex.SumProd(sumF, f(n, m), l);
                // col[n] is the total weight of column n, and row[m] that of row m.
                col[n] = cplex.Sum(col[n], l);
                row[m] = cplex.Sum(row[m], l);
                // Corners with n+m even lie on the diagonals and are never left out.
                if (n % 2 == 0 && m % 2 == 1) {
                    evenOdd = cplex.Sum(evenOdd, l);
                } else if (n % 2 == 1 && m % 2 == 0) {
                    oddEven = cplex.Sum(oddEven, l);
                }
            }
        }
        cplex.addEq(f, sumF);
        double px[] = new double[N + 1];
        double py[] = new double[M + 1];
        for (int n = 0; n <= N; n++) {
            px[n] = x(n);
        }
        for (int m = 0; m <= M; m++) {
            py[m] = y(m);
        }
        // One column interval and one row interval: the cell.
        interval(cplex, col, x, px, name + ".x");
        interval(cplex, row, y, py, name + ".y");
        // Inside the cell, t = 1 leaves out the (odd, even) corner, t = 0 the (even, odd) one.
        IloIntVar t = cplex.boolVar(name + ".t");
        // evenOdd is null only when M = 0, and oddEven only when N = 0.
        if (evenOdd != null) {
            cplex.addLe(evenOdd, t);
        }
        if (oddEven != null) {
            cplex.addLe(cplex.sum(oddEven, t), 1);
        }
    }

    /**
     * v = the mean of the points p[0..K] weighted by w, with the weight on the two ends of the
     * one interval a binary picks. v is also bound to the picked interval, so that fixing v
     * fixes the binaries.
     */
    private static void interval(ProOFCplex cplex, IloNumExpr w[], IloNumVar v, double p[], String name) {
        // K is the number of intervals and must be at least 1.
        int K = w.length - 1;
        IloNumVar a[] = cplex.numVarArray(K + 1, 0, 1, name + ".a");
        IloIntVar z[] = cplex.boolVarArray(K, name + ".z");
        IloNumExpr sumV = null, sumA = null, sumZ = null, low = null, high = null;
        for (int k = 0; k <= K; k++) {
            cplex.addEq(a[k], w[k]);
            IloNumExpr near = k > 0 ? z[k - 1] : null;
            // This is the same rule as in CplexIntFunction: only the two ends of the picked
            // interval may weigh.
            cplex.addLe(a[k], k < K ? cplex.Sum(near, z[k]) : near);
            sumV = cplex.SumProd(sumV, p[k], a[k]);
            sumA = cplex.Sum(sumA, a[k]);
            if (k < K) {
                sumZ = cplex.Sum(sumZ, z[k]);
                low = cplex.SumProd(low, p[k], z[k]);
                high = cplex.SumProd(high, p[k + 1], z[k]);
            }
        }
        cplex.addEq(v, sumV);
        cplex.addEq(sumA, 1);
        cplex.addEq(sumZ, 1);
        // Because v is already the weighted mean, these bounds cut off no value of v. They tie z
        // to v: with p = 0, 1, 3 and z[1] = 1, v must lie in 1..3.
        cplex.addGe(v, low);
        cplex.addLe(v, high);
    }

    /**
     * These are called from the constructor, before a subclass's own fields are set.
     */
    public abstract double x(int n);

    public abstract double y(int m);

    public abstract double f(int n, int m);

    /**
     * Prints x, y and f as solved, then the table with the weight of each point.
     */
    public void print(ProOFCplex cplex) throws IloException {
        System.out.printf("%s: x = %g y = %g f = %g\n", name, cplex.getValue(x), cplex.getValue(y),
                cplex.getValue(f));
        for (int n = 0; n <= N; n++) {
            for (int m = 0; m <= M; m++) {
                System.out.printf("%4d %4d %12g %12g %12g %8g\n", n, m, x(n), y(m), f(n, m),
                        cplex.getValue(lambda[n][m]));
            }
        }
    }
}
