/*
 * Builds small optimisation models with the ProOFCplex wrapper to try its tabulated one- and
 * two-variable functions, its logic-variable helpers and its norm helpers, then solves them and
 * prints or draws the results. The static helpers cos, sin and prod each create a tabulated
 * function over a fixed range and tie its input expressions to the caller's expressions by
 * equality. Callers chain them, so the output expression of sin or cos becomes the second input of
 * prod. main builds a five-step motion plan from these pieces and, when it solves, opens a Swing
 * window that plots the solution read back from the same solver object. Every method that builds a
 * model creates its own ProOFCplex and exports it to an LP file before solving; the valid*
 * predicates and mainXX use no solver.
 */
package ProOF.cplex;

import ilog.concert.IloException;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class CplexTest {
    /**
     * Tolerance added to each side of the valid* inequalities, so rounding in the grid values of
     * mainXX does not reject points lying exactly on a bound. The paint code in main declares a
     * local e that hides this constant.
     */
    public static final double e = 0.0001;

    /**
     * Creates a tabulated cosine over [minX, maxX] and forces its input variable Fcos.x to equal
     * ang, so the caller reads the approximated cos(ang) from Fcos.f. The range must cover every
     * value ang can take; in main, angt is bounded to [0, 2π], which matches the range passed.
     */
    private static CplexIntFunction cos(ProOFCplex cplex, int N, IloNumExpr ang,
        final double minX, final double maxX) throws IloException {
        CplexIntFunction Fcos = new CplexIntFunction(cplex, N, "cos") {

            @Override
            public double x(int n) {
                // Maps index n linearly onto the range: n = 0 gives minX and n = N gives maxX, so
                // with N = 20 over [0, 2π] the points are π/10 apart. The N read here is the
                // member inherited from CplexIntFunction, which hides the method parameter of the
                // same name.
                return minX + (maxX - minX)*n/N;
            }

            @Override
            public double f(int n) {
                return Math.cos(x(n));
            }
        };

        // Without this equality, Fcos.x would be a free variable and the tabulated value would
        // have no link to ang.
        cplex.addEq(Fcos.x, ang);

        return Fcos;
    }

    /**
     * Same construction as cos but using Math.sin; mainBB calls it over [-π, π] and main calls it
     * over [0, 2π].
     */
    private static CplexIntFunction sin(ProOFCplex cplex, int N, IloNumExpr ang,
        final double minX, final double maxX) throws IloException {
        CplexIntFunction Fsin = new CplexIntFunction(cplex, N, "sin") {

            @Override
            public double x(int n) {
                return minX + (maxX - minX)*n/N;
            }

            @Override
            public double f(int n) {
                return Math.sin(x(n));
            }
        };

        cplex.addEq(Fsin.x, ang);

        return Fsin;
    }

    /**
     * Tabulates x·y on a grid whose indices n and m map linearly onto [minX, maxX] and [minY,
     * maxY], then ties both inputs by equality. Callers pass [-1, 1] as the y range, which is the
     * output range of sin and cos, so such an output can feed the y input directly.
     */
    private static CplexIntFunction2D prod(ProOFCplex cplex, int N, IloNumExpr x,
        final double minX, final double maxX, int M, IloNumExpr y, final double minY, final double maxY)
        throws IloException {

        CplexIntFunction2D func = new CplexIntFunction2D(cplex, N, M, "prod") {

            @Override
            public double x(int n) {
                return minX + (maxX - minX)*n/N;
            }

            @Override
            public double y(int m) {
                return minY + (maxY - minY)*m/M;
            }

            @Override
            public double f(int n, int m) {
                return x(n)*y(m);
            }
        };

        // Both equalities are needed, because each input of the table is its own variable until it
        // is linked to the caller's expression.
        cplex.addEq(func.x, x);
        cplex.addEq(func.y, y);

        return func;
    }

    /**
     * Checks the accuracy of v·sin(ang) built by chaining sin into prod. Each pass fixes ang and v
     * to random values through equal bounds, solves, and compares the objective with the product
     * of the table's own x and y values. max_err starts at 0, so the first solve with any positive
     * error prints its details, dumps both tables and returns. Otherwise a progress line is
     * printed at most once a second.
     */
    public static void mainBB(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        IloNumVar ang = cplex.numVar(-Math.PI, +Math.PI, "ang");
        IloNumVar v = cplex.numVar(0, 3, "v");

        CplexIntFunction Fsin = sin(cplex, 20, ang, -Math.PI, +Math.PI);
        // Fsin.f is passed as the y input, so the product table's y is tied to the sine
        // approximation, not to the exact Math.sin(a).
        CplexIntFunction2D func = prod(cplex, 20, v, 0, 3, 20, Fsin.f, -1, 1);

        cplex.addMinimize(func.f);
        cplex.exportModel("test.LP");

        cplex.setOut(null);
        cplex.setWarning(null);

        double max_err = 0;
        int count = 0;
        long last = System.currentTimeMillis();
        for (int n=0; n<=200; n++) {
            // a lies in [-π, π), inside both the bounds of ang and the table range; setting the
            // lower and upper bounds to a pins ang to that value.
            double a = Math.random()*Math.PI*2 - Math.PI;
            ang.setLB(a);
            ang.setUB(a);

            for (int m=0; m<=200; m++) {
                count++;

                double vel = Math.random()*3;
                v.setLB(vel);
                v.setUB(vel);

                if (cplex.solve()) {
                    // The error is measured against func.x·func.y rather than vel·sin(a), so it
                    // reflects only the product table; the printed line shows both for comparison.
                    double err = Math.abs(cplex.getObjValue() - 
                            cplex.getValue(func.x)*cplex.getValue(func.y));

                    if (err > max_err) {
                        max_err = err;

                        System.out.printf("*[%5d] err: %12g | %10g * sin(%10g) = %10g | %10g * %10g = %10g | %10g * %10g ~ %10g\n", count, err, vel, a, vel*Math.sin(a), vel, Math.sin(a), vel*Math.sin(a), cplex.getValue(func.x), cplex.getValue(func.y), cplex.getValue(func.f));
                        last = System.currentTimeMillis();

                        Fsin.print(cplex);
                        func.print(cplex);

                        return;

                    } else if (System.currentTimeMillis() > last + 1000) {
                        System.out.printf(" [%5d] err: %12g | %10g * sin(%10g) = %10g | %10g * %10g = %10g | %10g * %10g ~ %10g\n", count, err, vel, a, vel*Math.sin(a), vel, Math.sin(a), vel*Math.sin(a), cplex.getValue(func.x), cplex.getValue(func.y), cplex.getValue(func.f));
                        last = System.currentTimeMillis();
                    }
                }
            }
        }

        System.out.printf("max-err: %g\n", max_err);
    }

    /**
     * Plans five steps of motion for a point with speed, heading, acceleration and steering,
     * minimising the acceleration effort. Positions advance through the tabulated products
     * v·cos(ang) and v·sin(ang), while speed and heading advance linearly.
     */
    public static void main(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        final double DT = 1;
        final double Amax = 1;
        final double Vmax = 3;

        int T = 5;
        final int N = 20;

        // State arrays hold T+1 entries for times 0..T, while at and et hold T entries, one for
        // each step between consecutive states.
        IloNumVar at[] /* m/s^2 */  = cplex.numVarArray(T, 0, Amax, "at");
        // Steering per step is limited to ±π/6, so over the five steps the heading can change by
        // at most 5π/6.
        IloNumVar et[] /* rad  */  = cplex.numVarArray(T, -Math.PI/6, Math.PI/6, "et");
        IloNumVar pxt[] /* m */    = cplex.numVarArray(T+1, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, "pxt");
        IloNumVar pyt[] /* m */    = cplex.numVarArray(T+1, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, "pyt");
        IloNumVar vt[] /* m/s */   = cplex.numVarArray(T+1, 0, Vmax, "vt");
        // Heading stays inside [0, 2π], the same range as the cos and sin tables built below. No
        // wrap-around is modelled, so any plan that would take the heading outside this interval
        // is infeasible.
        IloNumVar angt[] /* rad */ = cplex.numVarArray(T+1, 0, 2*Math.PI, "angt");

        // Each step builds fresh cos, sin and product tables. A table's input is tied to a single
        // expression by equality, so sharing one table between two steps would force their angles
        // to be equal.
        for (int t=0; t<T; t++) {
            CplexIntFunction Fcos = cos(cplex, N, angt[t], 0, 2*Math.PI);
            CplexIntFunction2D prod1 = prod(cplex, N, vt[t], 0, Vmax, N, Fcos.f, -1, 1);
            // Uses the speed and heading at the start of the step: px[t+1] = px[t] +
            // v[t]·cos(ang[t])·DT. For example, v[t] = 2 and ang[t] = π give a move of about -2 in
            // x.
            cplex.addEq(pxt[t+1], cplex.sum(pxt[t], cplex.prod(prod1.f, DT)));

            CplexIntFunction Fsin = sin(cplex, N, angt[t], 0, 2*Math.PI);
            CplexIntFunction2D prod2 = prod(cplex, N, vt[t], 0, Vmax, N, Fsin.f, -1, 1);
            cplex.addEq(pyt[t+1], cplex.sum(pyt[t], cplex.prod(prod2.f, DT)));

            // Speed and heading need no tables because they are linear in at and et.
            cplex.addEq(vt[t+1], cplex.sum(vt[t], cplex.prod(at[t], DT)));
            cplex.addEq(angt[t+1], cplex.sum(angt[t], cplex.prod(et[t], DT)));
        }

        // The entries are px, py, v and ang. The final state fixes only the position, so end[2]
        // and end[3] are never applied and the last speed and heading are left free.
        double init[] = { 0, 0, 0, 3*Math.PI/2 };
        double end[] = { -4, -3, 0, Math.PI/2 };

        // Equal lower and upper bounds fix the start state: at the origin, at rest, with heading
        // 3π/2.
        pxt[0].setLB(init[0]);
        pxt[0].setUB(init[0]);
        pyt[0].setLB(init[1]);
        pyt[0].setUB(init[1]);
        vt[0].setLB(init[2]);
        vt[0].setUB(init[2]);
        angt[0].setLB(init[3]);
        angt[0].setUB(init[3]);

        pxt[T].setLB(end[0]);
        pxt[T].setUB(end[0]);
        pyt[T].setLB(end[1]);
        pyt[T].setUB(end[1]);

        // minimize sum |a[t]|
        IloNumExpr exp = null;
        for (int t=0; t<T; t++) {
            // The running expression begins as null and is passed back in on each call. Because at
            // has a lower bound of 0, |a[t]| equals a[t] everywhere in the feasible set.
            exp = cplex.SumNumNorm1(exp, "prod", 1.0, at[t]);
        }

        cplex.addMinimize(exp);


        cplex.exportModel("test.LP");

        if (cplex.solve()) {
            System.out.println("solve");
            System.out.printf("obj: %g\n", cplex.getObjValue());

            System.out.printf("%8s [%8s %8s %8s %8s] + [%8s %8s]\n", "time", "px", "py", "v", "ang", "a", "e");
            // The row for t = T has no step after it, so its a and e columns print 0.
            for (int t=0; t<=T; t++) {
                System.out.printf("%8d [%8g %8g %8g %8g] + [%8g %8g]\n", t, 
                        pxt[t] == null ? 0 : cplex.getValue(pxt[t]),
                        pyt[t] == null ? 0 : cplex.getValue(pyt[t]),
                        vt[t] == null ? 0 : cplex.getValue(vt[t]),
                        angt[t] == null ? 0 : cplex.getValue(angt[t]),
                        (t == T || at[t] == null ? 0 : cplex.getValue(at[t])),
                        (t == T || et[t] == null ? 0 : cplex.getValue(et[t])));
            }

            JFrame frame = new JFrame("Não Linear");
            JPanel draw = new JPanel() {

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, 990-11, 660-11);
                    g.setColor(Color.BLACK);
                    g.drawRect(0, 0, 990-11, 660-11);

                    // World coordinates are drawn at 100 pixels per metre around pixel (500, 350).
                    // Screen y grows downward, so positive py is drawn below the axis. The target
                    // (-4, -3) maps to pixel (100, 50), before the -10 offset that centres the
                    // 20-pixel square on it.
                    int Cx = 500;
                    int Cy = 350;
                    int Z = 1*100;

                    g.drawLine(Cx, 0, Cx, 650);
                    g.drawLine(0, Cy, 980, Cy);

                    // The start is drawn as a filled circle and the target as a filled square,
                    // each centred on its point.
                    g.fillOval(Cx + (int)(init[0]*Z)-10, Cy + (int)(init[1]*Z)-10, 20, 20);
                    g.fillRect(Cx + (int)(end[0]*Z)-10, Cy + (int)(end[1]*Z)-10, 20, 20);

                    try {
                        int r = 5;
                        g.setColor(Color.RED);
                        for (int t=0; t<=T; t++) {
                            g.fillOval(Cx + (int)((pxt[t] == null ? 0 : cplex.getValue(pxt[t]))*Z)-r,
                                    Cy + (int)((pyt[t] == null ? 0 : cplex.getValue(pyt[t]))*Z)-r,
                                    2*r, 2*r);
                        }

                        // The second pass draws three things at each state. A blue 30-pixel line
                        // points along the heading. A blue circle has radius 30·a/Amax, so full
                        // acceleration gives radius 30. A magenta line points along the heading
                        // plus the steering.
                        r = 30;
                        for (int t=0; t<=T; t++) {
                            int x = Cx + (int)((pxt[t] == null ? 0 : cplex.getValue(pxt[t]))*Z);
                            int y = Cy + (int)((pyt[t] == null ? 0 : cplex.getValue(pyt[t]))*Z);

                            g.setColor(Color.BLUE);

                            double a = angt[t] == null ? 0 : cplex.getValue(angt[t]);
                            g.drawLine(x, y, x + (int)(r*Math.cos(a)), y + (int)(r*Math.sin(a)));

                            int ac = (int)(r*(t == T || at[t] == null ? 0 : cplex.getValue(at[t])/Amax));
                            g.drawOval(x - ac, y - ac, 2*ac, 2*ac);

                            // obtem o angulo
                            double e = t == T || et[t] == null ? 0 : cplex.getValue(et[t]);

                            // The e used here is the local steering value, not the class
                            // tolerance. Since ang[t+1] = ang[t] + e[t]·DT with DT = 1, a+e is the
                            // heading at the next state.
                            g.setColor(Color.MAGENTA);
                            g.drawLine(x, y, x + (int)(r*Math.cos(a+e)), y + (int)(r*Math.sin(a+e)));
                        }
                    } catch (IloException ex) {
                        // The exception is logged rather than thrown because paintComponent cannot
                        // declare the checked IloException.
                        Logger.getLogger(CplexTest.class.getName()).log(
                                    Level.SEVERE, null, ex);
                    }
                }
            };

            draw.setPreferredSize(new Dimension(980, 650));
            frame.add(draw);
            frame.setSize(1000, 700);
            // EXIT_ON_CLOSE ends the JVM when the window is closed.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);

        } else {
            System.out.println("NOT SOLVE");
        }
    }

    /**
     * Feeds the logic helpers fractional inputs instead of 0/1 to see which output values their
     * constraints allow. The four rows cover the combinations of P1 and P2, with each input set to
     * alpha = 0.1 or 1 - alpha = 0.9. The objective minimises the sum of all outputs, which pushes
     * each output to the smallest value its constraints permit.
     */
    public static void test01(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        IloNumVar P1[] = new IloNumVar[4];
        IloNumVar P2[] = new IloNumVar[4];
        IloNumVar and[] = new IloNumVar[4];
        IloNumVar or[] = new IloNumVar[4];
        IloNumVar xor[] = new IloNumVar[4];
        IloNumVar ifThen[] = new IloNumVar[4];
        IloNumVar ifOnly[] = new IloNumVar[4];
        IloNumVar not[] = new IloNumVar[4];

        // cria variaveis P1 e P2
        for (int i=0; i<4; i++) {
            P1[i] = cplex.numVar(0,1,"P1["+(i+1)+"]");
            P2[i] = cplex.numVar(0,1,"P2["+(i+1)+"]");

            // i/2 is integer division and i % 2 alternates, giving the pairs (0,0), (0,1), (1,0)
            // and (1,1) for i = 0..3.
            P1[i].setLB(i/2);              // 0/1
            P1[i].setUB(i/2);              // 0/1
            P2[i].setLB(i % 2);            // 0/1
            P2[i].setUB(i % 2);            // 0/1

            double alpha = 0.1;
            // These bounds replace the ones set just above, so only the shifted values remain. For
            // i = 2, P1 = 0.1 + 1·0.8 = 0.9 and P2 = 0.1.
            P1[i].setLB(alpha + (i/2)*(1.0 - 2.0*alpha));   // alpha/(1-alpha)
            P1[i].setUB(alpha + (i/2)*(1.0 - 2.0*alpha));   // alpha/(1-alpha)
            P2[i].setLB(alpha + (i%2)*(1.0 - 2.0*alpha));   // alpha/(1-alpha)
            P2[i].setUB(alpha + (i%2)*(1.0 - 2.0*alpha));   // alpha/(1-alpha)
        }

        // cria AND
        for (int i=0; i<4; i++) {
            and[i] = cplex.And("and["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria OR
        for (int i=0; i<4; i++) {
            or[i] = cplex.Or("or["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria XOR
        for (int i=0; i<4; i++) {
            xor[i] = cplex.XOr("xor["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria IF then
        for (int i=0; i<4; i++) {
            ifThen[i] = cplex.IF_Then("ifthen["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria IF only
        for (int i=0; i<4; i++) {
            ifOnly[i] = cplex.IF_Only("ifonly["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria NOT
        for (int i=0; i<4; i++) {
            not[i] = cplex.Not("not["+(i+1)+"]", P1[i]);
        }

        // minimiza a soma de todas as operacoes
        IloNumExpr obj = null;
        for (int i=0; i<4; i++) {
            // The first term seeds obj; every later term is added with cplex.sum.
            if (obj == null) { obj = and[i]; }
            else obj = cplex.sum(obj, and[i]);
            obj = cplex.sum(obj, or[i]);
            obj = cplex.sum(obj, xor[i]);
            obj = cplex.sum(obj, ifThen[i]);
            obj = cplex.sum(obj, ifOnly[i]);
            obj = cplex.sum(obj, not[i]);
        }

        // cria modelo
        cplex.addMinimize(obj);

        // exporta modelo
        cplex.exportModel("test01.LP");

        // exibe dados
        if (cplex.solve()) {
            System.out.println("solve");

            System.out.printf("%8s %8s | %8s %8s %8s %8s %8s %8s\n",
                    "P1", "P2",
                    "and", "or", "xor", "ifThen", "ifOnly", "not");

            for (int i=0; i<4; i++) {
                System.out.printf("%8g %8g | %8g %8g %8g %8g %8g %8g\n",
                        cplex.getValue(P1[i]), cplex.getValue(P2[i]),
                        cplex.getValue(and[i]), cplex.getValue(or[i]),
                        cplex.getValue(xor[i]), cplex.getValue(ifThen[i]),
                        cplex.getValue(ifOnly[i]), cplex.getValue(not[i]));
            }

        } else {
            System.out.println("not solve");
        }
    }

    /**
     * Uses binary P1 and P2 with the same logic helpers, then links P1[0] to the four edge
     * expressions of a square of side 100 centred on the origin, through addIF_Le_Them_Y and
     * addIF_Y_Them_Le. The point (x, y) is fixed at (-10, 0), which lies inside the square. The
     * objective rewards P1[0] and P2[0] with a weight of 1000 each.
     */
    public static void test02(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        IloNumVar P1[] = new IloNumVar[4];
        IloNumVar P2[] = new IloNumVar[4];
        IloNumVar and[] = new IloNumVar[4];
        IloNumVar or[] = new IloNumVar[4];
        IloNumVar xor[] = new IloNumVar[4];
        IloNumVar ifThen[] = new IloNumVar[4];
        IloNumVar ifOnly[] = new IloNumVar[4];
        IloNumVar not[] = new IloNumVar[4];

        // cria variaveis P1 e P2
        for (int i=0; i<4; i++) {
            P1[i] = cplex.boolVar("P1["+(i+1)+"]");
            P2[i] = cplex.boolVar("P2["+(i+1)+"]");
        }

        // cria AND
        for (int i=0; i<4; i++) {
            and[i] = cplex.And("and["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria OR
        for (int i=0; i<4; i++) {
            or[i] = cplex.Or("or["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria XOR
        for (int i=0; i<4; i++) {
            xor[i] = cplex.XOr("xor["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria IF then
        for (int i=0; i<4; i++) {
            ifThen[i] = cplex.IF_Then("ifthen["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria IF only
        for (int i=0; i<4; i++) {
            ifOnly[i] = cplex.IF_Only("ifonly["+(i+1)+"]", P1[i], P2[i]);
        }

        // cria NOT
        for (int i=0; i<4; i++) {
            not[i] = cplex.Not("not["+(i+1)+"]", P1[i]);
        }

        IloNumExpr Axb[] = new IloNumExpr[4];

        IloNumVar x = cplex.numVar(-100, +100, "x");
        IloNumVar y = cplex.numVar(-100, +100, "y");

        x.setLB(-10);
        x.setUB(-10);
        y.setLB(0);
        y.setUB(0);

        int size = 50;
        // Corner order is (50,50), (50,-50), (-50,-50), (-50,50). With this order every Axb[i] is
        // negative strictly inside the square; at (-10, 0) the four values are -6000, -5000, -4000
        // and -5000.
        double px[] = { 1*size, 1*size, -1*size, -1*size };
        double py[] = { 1*size, -1*size, -1*size, 1*size };

        // ax*x + ay*y = b
        for (int i=0; i<4; i++) {
            // Edge i runs from corner i to corner k, wrapping from 3 back to 0, and Axb[i] = ax·x
            // + ay·y - b is zero on the line through that edge. For example, i = 0 gives ax = 100,
            // ay = 0 and b = 5000, so Axb[0] = 100x - 5000, which is zero on x = 50.
            int k = (i + 1) % 4;
            double ax = -(py[k] - py[i]);
            double ay = px[k] - px[i];
            double b = px[k]*py[i] - px[i]*py[k];

            Axb[i] = cplex.sum(
                            cplex.sum(cplex.prod(ax, x),
                                      cplex.prod(ay, y)),
                        -b);

            // The printed b is the constant on the right-hand side of the equation, whereas Axb
            // itself carries -b.
            System.out.printf("[%g %g][x y] = %g  --> %s\n",
                    ax, ay, b, Axb[i]);
        }

        cplex.addIF_Le_Them_Y("AxLe_Y", P1[0], Axb);
        cplex.addIF_Y_Them_Le("Y_AxLe", P1[0], Axb);

        IloNumExpr obj = cplex.sum(
                        cplex.prod(P1[0], 1e3),
                        cplex.prod(P2[0], 1e3),
                        x, y);

        // cria modelo
        cplex.addMaximize(obj);

        // exporta modelo
        cplex.exportModel("test.LP");

        // exibe dados
        if (cplex.solve()) {
            System.out.println("solve");

            System.out.printf("obj: %g\n", cplex.getObjValue());

            System.out.printf("x = %g\n", cplex.getValue(x));
            System.out.printf("y = %g\n", cplex.getValue(y));

            System.out.printf("%8s %8s | %8s %8s %8s %8s %8s %8s\n",
                    "P1", "P2",
                    "and", "or", "xor", "ifThen", "ifOnly", "not");

            for (int i=0; i<4; i++) {
                System.out.printf("%8g %8g | %8g %8g %8g %8g %8g %8g\n",
                        cplex.getValue(P1[i]), cplex.getValue(P2[i]),
                        cplex.getValue(and[i]), cplex.getValue(or[i]),
                        cplex.getValue(xor[i]), cplex.getValue(ifThen[i]),
                        cplex.getValue(ifOnly[i]), cplex.getValue(not[i]));
            }

        } else {
            System.out.println("not solve");
        }
    }

    /**
     * The table has N=7 pieces, x = 3..10 with step 1. f(x) = -(x-4)(x-7) is >= 0 only on [4, 7],
     * so with f >= 0 the minimum is 0 at x = 4 or x = 7.
     */
    public static void test03(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        final double min = 3;
        final double max = 10;

        CplexIntFunction func = new CplexIntFunction(cplex, 7, "sqr") {

            @Override
            public double x(int n) {
                // test03 declares no local N, so this N is the member inherited from
                // CplexIntFunction, and the step between points is (10 - 3)/N.
                return min + (max - min)*n/N;
            }

            @Override
            public double f(int n) {
                return -Math.pow(x(n), 2) + 11*x(n) - 28.0;
            }
        };

        // The sample values for x = 3..10 are -4, 0, 2, 2, 0, -4, -10 and -18. Both the constraint
        // and the objective act on the tabulated value.
        cplex.addGe(func.f, 0);
        cplex.addMinimize(func.f);
        cplex.exportModel("test.LP");

        if (cplex.solve()) {
            System.out.println("solve");

            System.out.printf("obj: %g\n", cplex.getObjValue());

            func.print(cplex);

        } else {
            System.out.println("not solve");
        }
    }

    /**
     * Builds the norm helper over two variables in [-3, 3], with u[0] forced to -2 or below so the
     * minimum cannot lie at u = 0. func.print shows the values the solver chose.
     */
    public static void teste04(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        IloNumVar u[] = cplex.numVarArray(2, -3, +3, "u");
        CplexNumNorm1 func = new CplexNumNorm1(cplex, "norm(u)", u);

        cplex.addLe(u[0], -2);
        cplex.addMinimize(func.f);
        cplex.exportModel("test.LP");

        if (cplex.solve()) {
            System.out.println("solve");

            System.out.printf("obj: %g\n", cplex.getObjValue());

            func.print(cplex);

        } else {
            System.out.println("not solve");
        }
    }

    /**
     * Same pattern with the two-dimensional norm helper. u is bounded above by (-2, -1), which
     * keeps it away from the origin; the arguments 5 and 4.0 are passed straight to
     * CplexNumNorm2_2D.
     */
    public static void teste05(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        IloNumVar u[] = cplex.numVarArray(2, -4, +4, "u");
        CplexNumNorm2_2D func = new CplexNumNorm2_2D(cplex, "norm(u)", 5, 4.0, u[0], u[1]);

        cplex.addLe(u[0], -2);
        cplex.addLe(u[1], -1);
        cplex.addMinimize(func.f);
        cplex.exportModel("test.LP");

        if (cplex.solve()) {
            System.out.println("solve");

            System.out.printf("obj: %g\n", cplex.getObjValue());

            func.print(cplex);

        } else {
            System.out.println("not solve");
        }
    }

    /**
     * Builds the scalar-product helper over u with lower bounds u[0] >= 2 and u[1] >= 1, then
     * minimises its output.
     */
    public static void teste06(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        IloNumVar u[] = cplex.numVarArray(2, -4, +4, "u");
        CplexNumScalProd func = new CplexNumScalProd(cplex, "scal(u)", 5, 4.0, u);
        cplex.SumNumScalProd(null, "scal(u)", 5, 4.0, u);

        cplex.addGe(u[0], 2);
        cplex.addGe(u[1], 1);
        cplex.addMinimize(func.f);
        cplex.exportModel("test.LP");

        if (cplex.solve()) {
            System.out.println("solve");

            System.out.printf("obj: %g\n", cplex.getObjValue());

            func.print(cplex);

        } else {
            System.out.println("not solve");
        }
    }

    /**
     * Minimises the tabulated cube summed by SumNumFunction over u. The lower bounds 2 and 3 fall
     * exactly on the sample points n = 4 and n = 6, where the tabulated cubes are 8 and 27.
     */
    public static void teste07(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        IloNumVar u[] = cplex.numVarArray(2, -4, +4, "u");

        final double min = 0;
        final double max = 10;
        final int N = 20;

        iCplexFunction1v func = new iCplexFunction1v() {

            @Override
            public double x(int n) {
                // Here N is the local 20, so x(n) = n/2 over [0, 10] and f holds the exact cube at
                // each point.
                return min + (max - min)*n/N;
            }

            @Override
            public double f(int n) {
                return Math.pow(x(n), 3);
            }
        };

        IloNumExpr obj = cplex.SumNumFunction(null, "cube(.)", N, func, u);

        cplex.addGe(u[0], 2);
        cplex.addGe(u[1], 3);
        cplex.addMinimize(obj);
        cplex.exportModel("test.LP");

        if (cplex.solve()) {
            System.out.println("solve");

            System.out.printf("obj: %g\n", cplex.getObjValue());

        } else {
            System.out.println("not solve");
        }
    }

    /**
     * Sweeps x over 2001 evenly spaced fixed values in [0, 2π] and compares the solved objective
     * with Math.sin of the same x, printing each error and then the largest one. The sweep step
     * 2π/2000 is a hundredth of 2π/20, the spacing that x(n) gives for N = 20.
     */
    public static void teste08_sin(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        final double min = 0;
        final double max = 2*Math.PI;
        final int N = 20;

        CplexIntFunction func = new CplexIntFunction(cplex, N, "sin") {

            @Override
            public double x(int n) {
                return min + (max - min)*n/N;
            }

            @Override
            public double f(int n) {
                return Math.sin(x(n));
            }
        };

        cplex.addMinimize(func.f);
        cplex.exportModel("test.LP");

        // A null output stream keeps the thousands of solves below from printing solver logs.
        cplex.setOut(null);

        double max_err = 0;

        for (int i=0; i<=2000; i++) {
            func.x.setLB(2*Math.PI*i/2000);
            func.x.setUB(2*Math.PI*i/2000);

            if (cplex.solve()) {
                double err = Math.abs(cplex.getObjValue()
                                - Math.sin(cplex.getValue(func.x)));
                System.out.printf("err: %g\n", err);

                max_err = Math.max(max_err, err);

            }
        }

        System.out.printf("max-err: %g\n", max_err);
    }

    /**
     * Sweeps a 201 × 201 grid of fixed (x, y) values in [0, 1]², which is 40401 solves, against
     * the product table and prints each new largest error. The sweep step 1/200 is a twentieth of
     * 1/10, the spacing that x(n) and y(m) give for N = M = 10.
     */
    public static void teste09_Fxy(String[] args) throws IloException {
        ProOFCplex cplex = new ProOFCplex();

        final double minX = 0;
        final double maxX = 1;
        final int N = 10;
        final double minY = 0;
        final double maxY = 1;
        final int M = 10;

        final int I = 200;

        CplexIntFunction2D func = new CplexIntFunction2D(cplex, N, M, "x*y") {

            @Override
            public double x(int n) {
                return minX + (maxX - minX)*n/N;
            }

            @Override
            public double y(int m) {
                return minY + (maxY - minY)*m/M;
            }

            @Override
            public double f(int n, int m) {
                return x(n)*y(m);
            }
        };

        cplex.addMinimize(func.f);
        cplex.exportModel("test.LP");

        cplex.setOut(null);
        cplex.setWarning(null);

        double max_err = 0;
        int count = 0;

        for (int n=0; n<=I; n++) {
            func.x.setLB(n*(maxX-minX)/I);
            func.x.setUB(n*(maxX-minX)/I);

            for (int m=0; m<=I; m++) {
                count++;

                func.y.setLB(m*(maxY-minY)/I);
                func.y.setUB(m*(maxY-minY)/I);

                if (cplex.solve()) {
                    double err = Math.abs(cplex.getObjValue()
                            - cplex.getValue(func.x)*cplex.getValue(func.y));

                    if (err > max_err) {
                        max_err = err;

                        System.out.printf("[%5d] err: %g\n", count, err);
                    }

                }
            }
        }

        System.out.printf("max-err: %g\n", max_err);
    }

    /**
     * Linear conditions for y = p1 AND p2. At 0/1 inputs they leave only y = p1·p2; for example,
     * p1 = 1 and p2 = 0 give y ≤ 0 and y ≥ 0. For fractional inputs they allow an interval, such
     * as [0, 0.5] at p1 = p2 = 0.5.
     */
    public static boolean validAnd(double y, double p1, double p2) {
        return (y <= p1 + e) && (y <= p2 + e) && (y >= p1 + p2 - 1 - e);
    }

    /**
     * Conditions for OR. At 0/1 inputs, with y in [0, 1], they force y = max(p1, p2); for example,
     * (1, 1) gives y ≥ 1 and y ≤ 2, so y = 1.
     */
    public static boolean validOr(double y, double p1, double p2) {
        return (y >= p1 - e) && (y >= p2 - e) && (y <= p1 + p2 + e);
    }

    /**
     * The OR conditions applied to 1 - p1 and 1 - p2, so at 0/1 inputs y = NOT(p1 AND p2). For
     * example, (1, 1) gives y ≥ 0 and y ≤ 0, while (0, 0) gives y ≥ 1.
     */
    public static boolean validNotAnd(double y, double p1, double p2) {
        return (y >= 1 - p1 - e) && (y >= 1 - p2 - e) && (y <= 2 - p1 - p2 + e);
    }

    /**
     * At the four 0/1 corners these inequalities also leave exactly y = p1·p2, as validAnd does.
     * At p1 = p2 = 0.5, however, they allow all of [0, 1], so they are looser inside the square.
     */
    public static boolean valid01(double y, double p1, double p2) {
        return (y <= p1 + p2 + e) && (y <= 1 + p1 - p2 + e) &&
               (y <= 1 - p1 + p2 + e) && (y >= p1 + p2 - 1 - e);
    }

    /**
     * Applies the same inequalities as validAnd.
     */
    public static boolean valid02(double y, double p1, double p2) {
        return (y <= p1 + e) && (y <= p2 + e) && (y >= p1 + p2 - 1 - e);
    }

    /**
     * Intersection of the two sets; at p1 = p2 = 0.5 it allows [0, 0.5].
     */
    public static boolean valid03(double y, double p1, double p2) {
        return valid01(y, p1, p2) && valid02(y, p1, p2);
    }

    /**
     * Counts the points of a 101 × 101 × 101 grid over [0, 1]³ (1,030,301 points) that satisfy
     * each predicate. It then splits the same grid into four disjoint counts by the pair validOr /
     * validNotAnd, so those four counts always total 1,030,301. For example, at p1 = p2 = 0 the
     * two predicates allow only y = 0 and only y = 1, while at p1 = p2 = 0.5 both allow [0.5, 1].
     */
    public static void mainXX(String[] args) throws IloException {
        final int N = 100;

        int count_A = 0;
        int count_B = 0;
        int count_C = 0;
        for (int p1=0; p1<=N; p1++) {
            for (int p2=0; p2<=N; p2++) {
                for (int y=0; y<=N; y++) {
                    // Grid values are built by dividing integer counters by N, so no step error
                    // accumulates; e still absorbs the rounding in sums such as p1 + p2 - 1.
                    boolean A = validOr(y*1.0/N, p1*1.0/N, p2*1.0/N);
                    boolean B = validNotAnd(y*1.0/N, p1*1.0/N, p2*1.0/N);
                    boolean C = valid03(y*1.0/N, p1*1.0/N, p2*1.0/N);

                    if (A) count_A++;
                    if (B) count_B++;
                    if (C) count_C++;
                }
            }
        }

        // N1 and N2 only label the printed lines.
        String N1 = "A";
        String N2 = "B";

        int count_AB = 0;
        int count_AnB = 0;
        int count_nAB = 0;
        int count_nAnB = 0;

        for (int p1=0; p1<=N; p1++) {
            for (int p2=0; p2<=N; p2++) {
                for (int y=0; y<=N; y++) {
                    boolean A = validOr(y*1.0/N, p1*1.0/N, p2*1.0/N);
                    boolean B = validNotAnd(y*1.0/N, p1*1.0/N, p2*1.0/N);

                    if (A && B) {
                        count_AB++;
                    } else if (A && !B) {
                        count_AnB++;
                    } else if (!A && B) {
                        count_nAB++;
                    } else {
                        count_nAnB++;
                    }
                }
            }
        }

        System.out.printf(" cont A     = %d\n", count_A);
        System.out.printf(" cont B     = %d\n", count_B);
        System.out.printf(" cont C     = %d\n", count_C);
        System.out.printf(" %s and  %s = %d\n", N1, N2, count_AB);
        System.out.printf(" %s and !%s = %d\n", N1, N2, count_AnB);
        System.out.printf("!%s and  %s = %d\n", N1, N2, count_nAB);
        System.out.printf("!%s and !%s = %d\n", N1, N2, count_nAnB);
    }

}
