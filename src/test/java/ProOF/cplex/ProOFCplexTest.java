/*
 * Checks each ProOFCplex modeling helper by building a small model on a fresh solver, fixing its
 * inputs with fix, solving, and reading back values. Each test re-fixes the same variables and
 * solves the same model again, so one built model is checked at several input points. The expected
 * numbers come from Erf.erfInv or from integer arithmetic on the fixed inputs.
 */
package ProOF.cplex;

import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

import org.apache.commons.math3.special.Erf;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The members the models rest on, each solved on a small model of its own.
 */
public class ProOFCplexTest {

    /**
     * Pins a variable by setting both bounds to one value; calling it again moves the pin, which
     * lets a test solve the same model again at a new point.
     */
    static void fix(IloNumVar v, double value) {
        v.setLB(value);
        v.setUB(value);
    }

    @Test
    void riskAllocationIsTheErfinvMarginAtABreakpointAndAboveItBetween() throws Exception {
        ProOFCplex cpx = new ProOFCplex();
        IloNumVar delta = cpx.numVar(0, 0.05, "delta");
        IloNumExpr c = cpx.RiskAllocation(delta, Math.sqrt(2) * 0.5, 0.05, 12, "c");
        cpx.addMinimize(c);
        // At this point the expected objective is sqrt(2)*0.5*erfInv(0.95), with a 1e-6 tolerance.
        fix(delta, ProOFCplex.riskPoint(11, 12, 0.05));
        assertTrue(cpx.solve());
        assertEquals(Math.sqrt(2) * 0.5 * Erf.erfInv(1 - 0.05), cpx.getObjValue(), 1e-6);
        // 0.03 is checked only against a lower bound, sqrt(2)*0.5*erfInv(0.94), not for an exact
        // value.
        fix(delta, 0.03);
        assertTrue(cpx.solve());
        assertTrue(cpx.getObjValue() >= Math.sqrt(2) * 0.5 * Erf.erfInv(1 - 0.06));
    }

    @Test
    void insideEveryRowForcesYAndOutsideOneRowFreesIt() throws Exception {
        ProOFCplex cpx = new ProOFCplex();
        IloNumVar x = cpx.numVar(-5, 5, "x");
        IloNumVar Y = cpx.numVar(0, 1, "Y");
        // Inside means -1 <= x <= 1.
        cpx.addIF_Le_Them_Y("Y", Y, new IloNumExpr[]{cpx.sum(x, -1), cpx.sum(cpx.prod(-1, x), -1)});
        cpx.addMinimize(Y);
        // With x=0 both rows are -1 <= 0, so x is inside and Y must be 1 even though the objective
        // pushes Y down.
        fix(x, 0);
        assertTrue(cpx.solve());
        assertEquals(1, cpx.getValue(Y), 1e-6);
        // With x=2 the first row is 1 > 0, so x is outside one row, Y is free, and minimizing
        // drives it to 0.
        fix(x, 2);
        assertTrue(cpx.solve());
        assertEquals(0, cpx.getValue(Y), 1e-6);
    }

    @Test
    void yGeThenHoldsOnlyWhenYIsOne() throws Exception {
        ProOFCplex cpx = new ProOFCplex();
        IloNumVar x = cpx.numVar(0, 10, "x");
        IloNumVar Y = cpx.numVar(0, 1, "Y");
        IloNumVar Z = cpx.numVar(0, 1, "Z");
        cpx.addIF_Y_Them_Ge("Y", Y, cpx.sum(x, -3));
        cpx.addIF_Y_Them_Eq("Z", Z, cpx.sum(x, -7));
        cpx.addMinimize(x);
        // Expected x per case: Z=1 ties x to 7, so x=7 whatever Y is; Y=1 with Z=0 only needs x >=
        // 3, so the minimum is 3; with both 0 nothing binds and x falls to its lower bound 0.
        for (int y = 0; y <= 1; y++) {
            for (int z = 0; z <= 1; z++) {
                fix(Y, y);
                fix(Z, z);
                assertTrue(cpx.solve());
                assertEquals(z == 1 ? 7 : y == 1 ? 3 : 0, cpx.getValue(x), 1e-6, "Y=" + y + " Z=" + z);
            }
        }
    }

    @Test
    void andAndNotAreExactOnZeroOneInputs() throws Exception {
        ProOFCplex cpx = new ProOFCplex();
        IloNumVar a = cpx.numVar(0, 1, "a");
        IloNumVar b = cpx.numVar(0, 1, "b");
        IloNumExpr and = cpx.And(a, b);
        IloNumExpr not = cpx.Not("not", a);
        for (int i = 0; i < 4; i++) {
            // i/2 and i%2 run through (a,b) = (0,0), (0,1), (1,0), (1,1).
            fix(a, i / 2);
            fix(b, i % 2);
            // Solving under both a minimize and a maximize objective checks that And and Not are
            // forced to one value, so they cannot drift within a range.
            for (boolean max : new boolean[]{false, true}) {
                if (max) {
                    cpx.addMaximize(cpx.sum(and, not));
                } else {
                    cpx.addMinimize(cpx.sum(and, not));
                }
                assertTrue(cpx.solve());
                assertEquals((i / 2) * (i % 2), cpx.getValue(and), 1e-6);
                assertEquals(1 - i / 2, cpx.getValue(not), 1e-6);
            }
        }
    }
}
