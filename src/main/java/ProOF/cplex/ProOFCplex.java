package ProOF.cplex;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import org.apache.commons.math3.special.Erf;

/**
 * ProOF's modelling layer on top of the solver: arrays of variables, null-tolerant sums, logic on
 * [0,1] variables, big-M implications and piecewise-linear functions.
 */
public class ProOFCplex extends IloCplex {

    /**
     * Switches the implications off; larger than any expression they guard.
     */
    private static final double BIG_M = 10000;
    /**
     * How far above zero a row must be to count as not holding in addIF_Le_Them_Y.
     */
    private static final double EPS = 1e-3;
    /**
     * The risk taken for a share of 0, where the margin has no finite value.
     */
    private static final double MIN_RISK = 1e-9;

    public ProOFCplex() throws IloException {
        super();
    }

    public IloNumVar[] numVarArray(int n, double lb, double ub, String name) {
        IloNumVar[] v = new IloNumVar[n];
        for (int i = 0; i < n; i++) {
            v[i] = numVar(lb, ub, name + "[" + i + "]");
        }
        return v;
    }

    public IloNumVar[][] numVarArray(int n, int m, double lb, double ub, String name) {
        IloNumVar[][] v = new IloNumVar[n][];
        for (int i = 0; i < n; i++) {
            // Inner variables are named name[i][j].
            v[i] = numVarArray(m, lb, ub, name + "[" + i + "]");
        }
        return v;
    }

    public IloIntVar[] boolVarArray(int n, String name) {
        IloIntVar[] v = new IloIntVar[n];
        for (int i = 0; i < n; i++) {
            v[i] = boolVar(name + "[" + i + "]");
        }
        return v;
    }

    public IloIntVar[][] boolVarArray(int n, int m, String name) {
        IloIntVar[][] v = new IloIntVar[n][];
        for (int i = 0; i < n; i++) {
            v[i] = boolVarArray(m, name + "[" + i + "]");
        }
        return v;
    }

    public double[][] getValues(IloNumVar[][] v) throws IloException {
        double[][] values = new double[v.length][];
        for (int i = 0; i < v.length; i++) {
            values[i] = getValues(v[i]);
        }
        return values;
    }

    /**
     * a + b, where a null side is left out.
     */
    public IloNumExpr Sum(IloNumExpr a, IloNumExpr b) {
        // If both sides are null the result is null, so a chain of Sum calls may start from null.
        return a == null ? b : b == null ? a : sum(a, b);
    }

    public IloNumExpr Sum(IloNumExpr a, double coef, IloNumExpr v) {
        return Sum(a, prod(coef, v));
    }

    public IloNumExpr SumProd(IloNumExpr a, double coef, IloNumExpr v) {
        // Same as Sum(a, coef, v).
        return Sum(a, coef, v);
    }

    /**
     * a + coef * (v[0] + ... + v[n-1]).
     */
    public IloNumExpr SumProd(IloNumExpr a, double coef, IloNumExpr[] v) {
        // An empty v returns a unchanged, even when a is null.
        for (IloNumExpr vi : v) {
            a = Sum(a, coef, vi);
        }
        return a;
    }

    /**
     * y = a AND b: y <= a, y <= b, y >= a + b - 1, exact on 0/1 inputs.
     */
    public IloNumVar And(String name, IloNumExpr a, IloNumExpr b) {
        IloNumVar y = numVar(0, 1, name);
        addLe(y, a);
        addLe(y, b);
        // On fractional inputs y is only boxed: a = b = 0.5 lets y take any value in [0, 0.5].
        addGe(y, sum(sum(a, b), -1));
        return y;
    }

    public IloNumVar And(IloNumExpr a, IloNumExpr b) {
        return And("and", a, b);
    }

    /**
     * y = a OR b: y >= a, y >= b, y <= a + b.
     */
    public IloNumVar Or(String name, IloNumExpr a, IloNumExpr b) {
        IloNumVar y = numVar(0, 1, name);
        addGe(y, a);
        addGe(y, b);
        // With a = b = 0.5, y may be anywhere in [0.5, 1].
        addLe(y, sum(a, b));
        return y;
    }

    /**
     * y = a XOR b: y >= a - b, y >= b - a, y <= a + b, y <= 2 - a - b.
     */
    public IloNumVar XOr(String name, IloNumExpr a, IloNumExpr b) {
        IloNumVar y = numVar(0, 1, name);
        addGe(y, sum(a, prod(-1, b)));
        addGe(y, sum(b, prod(-1, a)));
        addLe(y, sum(a, b));
        // This is y <= 2 - a - b with a and b moved to the left side.
        addLe(sum(y, sum(a, b)), 2);
        return y;
    }

    /**
     * y = NOT a = 1 - a.
     */
    public IloNumVar Not(String name, IloNumExpr a) {
        IloNumVar y = numVar(0, 1, name);
        addEq(sum(y, a), 1);
        return y;
    }

    /**
     * y = (a implies b) = (NOT a) OR b.
     */
    public IloNumVar IF_Then(String name, IloNumExpr a, IloNumExpr b) {
        // Not and Or get the same name, so two variables share it.
        return Or(name, Not(name, a), b);
    }

    /**
     * y = (a if and only if b) = NOT (a XOR b).
     */
    public IloNumVar IF_Only(String name, IloNumExpr a, IloNumExpr b) {
        return Not(name, XOr(name, a, b));
    }

    /**
     * Every e[i] <= 0 forces Y = 1: a binary per row may be 1 only where its row is above zero,
     * and Y plus those binaries must reach 1.
     */
    public void addIF_Le_Them_Y(String name, IloNumExpr Y, IloNumExpr[] e) {
        IloNumExpr cover = Y;
        for (int i = 0; i < e.length; i++) {
            IloIntVar above = boolVar(name + ">0[" + i + "]");
            // e[i] - M * above >= EPS - M: above = 1 forces e[i] >= EPS, and above = 0 switches
            // the row off. A row between 0 and EPS therefore still counts as holding.
            addGe(sum(e[i], prod(-BIG_M, above)), EPS - BIG_M, name);
            cover = sum(cover, above);
        }
        // With an empty e this forces Y >= 1 outright.
        addGe(cover, 1, name);
    }

    /**
     * Y = 1 forces every e[i] <= 0.
     */
    public void addIF_Y_Them_Le(String name, IloNumExpr Y, IloNumExpr[] e) {
        for (IloNumExpr ei : e) {
            // e + M * Y <= M: Y = 1 gives e <= 0, and Y = 0 gives e <= M.
            addLe(sum(ei, prod(BIG_M, Y)), BIG_M, name);
        }
    }

    /**
     * Y = 1 forces e >= 0.
     */
    public void addIF_Y_Them_Ge(String name, IloNumExpr Y, IloNumExpr e) {
        // e - M * Y >= -M: Y = 1 gives e >= 0, and Y = 0 gives e >= -M.
        addGe(sum(e, prod(-BIG_M, Y)), -BIG_M, name);
    }

    /**
     * Y = 1 forces e = 0.
     */
    public void addIF_Y_Them_Eq(String name, IloNumExpr Y, IloNumExpr e) {
        addIF_Y_Them_Le(name, Y, new IloNumExpr[]{e});
        addIF_Y_Them_Ge(name, Y, e);
    }

    public void addIF_Y_Them_Eq(String name, IloNumExpr Y, IloNumExpr[] e) {
        for (IloNumExpr ei : e) {
            addIF_Y_Them_Eq(name, Y, ei);
        }
    }

    /**
     * The margin sigma * erfinv(1 - 2 * delta) that keeps a Gaussian violation chance within
     * delta (callers pass sigma = sqrt(2) * std).
     */
    private static double margin(double sigma, double delta) {
        // The clip keeps erfInv away from its infinite value at 1. With sigma = sqrt(2) * std,
        // delta = 0.05 gives about 1.645 std and delta = 0.5 gives 0; above 0.5 the margin turns
        // negative.
        return sigma * Erf.erfInv(1 - 2 * Math.max(delta, MIN_RISK));
    }

    /**
     * Breakpoint k of RiskAllocation's N pieces: 0, then DELTA / 2^(N-k) for k = 1..N, dense
     * where the margin is steep.
     */
    static double riskPoint(int k, int N, double DELTA) {
        // N = 3 and DELTA = 0.05 give the breakpoints 0, 0.0125, 0.025 and 0.05.
        return k == 0 ? 0 : DELTA / Math.pow(2, N - k);
    }

    /**
     * c >= the margin of delta in (0, DELTA], in N linear pieces through the breakpoints. The
     * margin is convex there (DELTA <= 0.5), so c lies on or above each piece's line and, pushed
     * down by its rows, is exact at the breakpoints.
     */
    public IloNumExpr RiskAllocation(IloNumExpr delta, double sigma, double DELTA, int N, String name) {
        // c has free bounds, so only the rows below bound it.
        IloNumVar c = numVar(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, name);
        for (int k = 0; k < N; k++) {
            double d0 = riskPoint(k, N, DELTA);
            double d1 = riskPoint(k + 1, N, DELTA);
            // The first chord starts at margin(sigma, 0), which MIN_RISK keeps finite. The margin
            // falls as delta grows, so every slope is negative.
            double slope = (margin(sigma, d1) - margin(sigma, d0)) / (d1 - d0);
            // This is c >= margin(d0) + slope * (delta - d0) written as one row.
            addGe(sum(c, prod(-slope, delta)), margin(sigma, d0) - slope * d0, name);
        }
        return c;
    }

    /**
     * The same margin over the whole (0, DELTA) with DELTA near 1, where it is no longer convex:
     * a table of N pieces, dense near 0 and near 1, that c follows exactly.
     */
    public IloNumExpr RiskAllocationJeezzz(IloNumExpr delta, final double sigma, final double DELTA, int N, String name) throws IloException {
        CplexIntFunction c = new CplexIntFunction(this, N, name) {

            @Override
            public double x(int n) {
                if (n == 0 || n == N) {
                    return n == 0 ? 0 : DELTA;
                }
                // N = 8 gives 0, 1/16, 1/8, 1/4, 1/2, 0.75, 0.875, 0.9375 and then DELTA. DELTA
                // must exceed 0.9375 for x to keep increasing.
                return n <= N / 2 ? Math.pow(2, n - N / 2 - 1) : 1 - Math.pow(2, N / 2 - n - 1);
            }

            @Override
            public double f(int n) {
                return margin(sigma, x(n));
            }
        };
        // delta is pinned to the table's x, and the table's f is returned as the margin.
        addEq(c.x, delta);
        return c.f;
    }

    /**
     * e + u.u, each square in N pieces on [-max, max].
     */
    public IloNumExpr SumNumScalProd(IloNumExpr e, String name, int N, double max, IloNumExpr[] u) {
        // Each call adds new variables and rows.
        return Sum(e, new CplexNumScalProd(this, name, N, max, u).f);
    }

    /**
     * e + coef * |u|_1.
     */
    public IloNumExpr SumNumNorm1(IloNumExpr e, String name, double coef, IloNumExpr... u) {
        return Sum(e, coef, new CplexNumNorm1(this, name, u).f);
    }

    /**
     * e + func(u[0]) + ... , each term an exact table of func's N+1 points tied to u[i].
     */
    public IloNumExpr SumNumFunction(IloNumExpr e, String name, int N, final iCplexFunction1v func, IloNumExpr u[]) throws IloException {
        for (int i = 0; i < u.length; i++) {
            CplexIntFunction fi = new CplexIntFunction(this, N, name + "[" + i + "]") {

                @Override
                public double x(int n) {
                    return func.x(n);
                }

                @Override
                public double f(int n) {
                    return func.f(n);
                }
            };
            // Each u[i] gets its own table, all built from the same func.
            addEq(fi.x, u[i]);
            e = Sum(e, fi.f);
        }
        return e;
    }
}
