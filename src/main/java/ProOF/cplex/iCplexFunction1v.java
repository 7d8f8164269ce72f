package ProOF.cplex;

/**
 * A function of one variable given by its values f(n) at the points x(n), n = 0..N, in
 * increasing order.
 */
public interface iCplexFunction1v {

    public double x(int n);

    /**
     * f(n) is the value at x(n), for the same n.
     */
    public double f(int n);
}
