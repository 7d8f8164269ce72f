package ilog.concert;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for IBM ILOG CPLEX's IloNumExpr: a linear expression, the sum of coef * var
 * over its terms plus a constant. IloCplex builds them and hands them on to OR-Tools.
 */
public class IloNumExpr {

    public final Map<IloNumVar, Double> terms = new LinkedHashMap<>();
    public double constant;

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<IloNumVar, Double> t : terms.entrySet()) {
            s.append(String.format("%+g*%s ", t.getValue(), t.getKey().var.name()));
        }
        return s.append(String.format("%+g", constant)).toString();
    }
}
