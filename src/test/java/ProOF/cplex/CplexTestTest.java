/*
 * Calls static methods of CplexTest with stdout captured and checks the numbers they print. value
 * reads the number after a key and ':' or '=', and rows collects the lines made only of a given
 * count of numbers. Most tests pin an objective or the size of a table. mainBB also checks the
 * weights of its interpolation tables, and main checks the dynamics between steps, requires its
 * window to have been shown and disposes every frame.
 */
package ProOF.cplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Runs each of CplexTest's methods and checks what it prints. main opens a window: run under
 * xvfb-run.
 */
class CplexTestTest {

    interface Method {
        void run(String[] args) throws Exception;
    }

    private static String run(Method method) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // Each method is passed null for its args.
            method.run(null);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /**
     * The number after the first line starting with "key" (past any signs) and ':' or '='.
     */
    private static double value(String out, String key) {
        // \W* skips leading signs such as '*' before the key. The key is quoted, so its spaces,
        // brackets and '!' match literally.
        Matcher m = Pattern.compile("(?m)^\\W*" + Pattern.quote(key) + "\\s*[:=]\\s*(\\S+)").matcher(out);
        assertTrue(m.find(), key);
        return Double.parseDouble(m.group(1));
    }

    /**
     * The lines made only of n numbers (brackets, bars and " + " left out).
     */
    private static List<double[]> rows(String out, int n) {
        List<double[]> rows = new ArrayList<>();
        for (String line : out.split("\n")) {
            // Brackets and bars become blanks and " + " is dropped, so "[0.1 | 0.9]" reads as two
            // numbers. A blank line yields an empty token that parseDouble rejects, so it is
            // skipped.
            String s[] = line.replaceAll("[\\[\\]|]", " ").replace(" + ", " ").trim().split("\\s+");
            try {
                double v[] = new double[s.length];
                for (int i = 0; i < s.length; i++) {
                    v[i] = Double.parseDouble(s[i]);
                }
                // Only rows of exactly n numbers count, so tables of other widths in the same
                // output are ignored.
                if (v.length == n) {
                    rows.add(v);
                }
            } catch (NumberFormatException e) {
                // not a row
            }
        }
        return rows;
    }

    @Test
    void test01() throws Exception {
        List<double[]> r = rows(run(CplexTest::test01), 8);
        assertEquals(4, r.size());
        for (int i = 0; i < 4; i++) {
            double v[] = r.get(i);
            // The inputs run (0.1,0.1), (0.1,0.9), (0.9,0.1), (0.9,0.9).
            assertEquals(i / 2 == 0 ? 0.1 : 0.9, v[0], 1e-6);
            assertEquals(i % 2 == 0 ? 0.1 : 0.9, v[1], 1e-6);
            assertTrue(CplexTest.validAnd(v[2], v[0], v[1]));
            assertTrue(CplexTest.validOr(v[3], v[0], v[1]));
            // Column 7 is NOT of the first input.
            assertEquals(1 - v[0], v[7], 1e-6);
        }
    }

    @Test
    void test02() throws Exception {
        String out = run(CplexTest::test02);
        assertEquals(1990, value(out, "obj"), 1e-6);
        assertEquals(-10, value(out, "x"), 1e-6);
        assertEquals(0, value(out, "y"), 1e-6);
        List<double[]> r = rows(out, 8);
        assertEquals(4, r.size());
        for (double v[] : r) {
            // Inputs above 0.5 count as true. Columns 2 to 7 must then be 0 or 1 for AND, OR, XOR,
            // implies, iff and NOT a.
            boolean a = v[0] > 0.5, b = v[1] > 0.5;
            boolean ops[] = { a && b, a || b, a ^ b, !a || b, a == b, !a };
            for (int k = 0; k < ops.length; k++) {
                assertEquals(ops[k] ? 1 : 0, v[2 + k], 1e-6, "operator " + k);
            }
        }
    }

    @Test
    void test03() throws Exception {
        String out = run(CplexTest::test03);
        assertEquals(0, value(out, "obj"), 1e-6);
        double x = value(out, "sqr: x");
        // Both values give the objective 0, so either optimum passes.
        assertTrue(Math.abs(x - 4) < 1e-6 || Math.abs(x - 7) < 1e-6, "x = " + x);
        assertEquals(8, rows(out, 4).size());
    }

    @Test
    void teste04() throws Exception {
        assertEquals(2, value(run(CplexTest::teste04), "obj"), 1e-6);
    }

    @Test
    void teste05() throws Exception {
        // The pentagon's side facing (-2, -1): 2 cos(36°) + sin(36°), just under sqrt(5).
        assertEquals(2.20582, value(run(CplexTest::teste05), "obj"), 1e-4);
    }

    @Test
    void teste06() throws Exception {
        String out = run(CplexTest::teste06);
        assertEquals(2, value(out, "u[0]"), 1e-6);
        assertEquals(1, value(out, "u[1]"), 1e-6);
        assertEquals(5.76, value(out, "obj"), 1e-6);
    }

    @Test
    void teste07() throws Exception {
        assertEquals(35, value(run(CplexTest::teste07), "obj"), 1e-6);
    }

    @Test
    void teste08_sin() throws Exception {
        String out = run(CplexTest::teste08_sin);
        // Counts the occurrences of "err:" as the pieces of the split minus one.
        assertEquals(2002, out.split("err:").length - 1);
        // h^2/8 for h = pi/10, times |sin| near its peaks.
        assertEquals(0.01216, value(out, "max-err"), 1e-4);
    }

    @Test
    void teste09_Fxy() throws Exception {
        // h^2/4 for h = 0.1, at the cells' centres.
        assertEquals(0.0025, value(run(CplexTest::teste09_Fxy), "max-err"), 1e-6);
    }

    @Test
    void mainBB() throws Exception {
        String out = run(CplexTest::mainBB);
        // The output must open with the starred first error line.
        assertTrue(out.startsWith("*[    1] err:"), out.substring(0, 20));
        double err = value(out, "*[    1] err");
        // At most hx*hy/4 of the product table: 0.15 * 0.1 / 4.
        assertTrue(err > 0 && err <= 0.00375 + 1e-6, "err " + err);
        // The 21-point table of one variable must use at most 2 weighted points; the 21 x 21 = 441
        // table of two variables must use at most 3.
        checkWeights(rows(out, 4), 21, 2);
        checkWeights(rows(out, 6), 441, 3);
    }

    /**
     * A table of n rows whose weights (last column) sum to 1 on at most k points. The weights are
     * printed with six digits and the solver holds the sum to 1e-6, hence 1e-5.
     */
    private static void checkWeights(List<double[]> table, int n, int k) {
        assertEquals(n, table.size());
        double sum = 0;
        int used = 0;
        for (double v[] : table) {
            sum += v[v.length - 1];
            // A weight above 1e-6 counts as a used point.
            used += v[v.length - 1] > 1e-6 ? 1 : 0;
        }
        assertEquals(1, sum, 1e-5);
        assertTrue(used <= k, used + " points");
    }

    @Test
    void mainXX() throws Exception {
        String out = run(CplexTest::mainXX);
        double ab = value(out, "A and  B"), anb = value(out, "A and !B");
        double nab = value(out, "!A and  B"), nanb = value(out, "!A and !B");
        // The four counts together make 1030301 = 101^3.
        assertEquals(1030301, ab + anb + nab + nanb);
        // "cont A" counts A with either value of B, and "cont B" likewise counts B.
        assertEquals(value(out, "cont A"), ab + anb);
        assertEquals(value(out, "cont B"), ab + nab);
    }

    @Test
    void main() throws Exception {
        String out = run(CplexTest::main);
        List<double[]> r = rows(out, 7);
        assertEquals(6, r.size());
        // Initial speed 0 and heading 3π/2, after the index column and the position.
        double start[] = { 0, 0, 0, 0, 3 * Math.PI / 2 };
        for (int i = 1; i < 5; i++) {
            assertEquals(start[i], r.get(0)[i], 1e-5);
        }
        // The final position is (-4, -3).
        assertEquals(-4, r.get(5)[1], 1e-6);
        assertEquals(-3, r.get(5)[2], 1e-6);
        double sumA = 0;
        for (int t = 0; t < 5; t++) {
            double v[] = r.get(t), next[] = r.get(t + 1);
            // Acceleration v[5] lies in [0,1] and the turn |v[6]| stays within π/6.
            assertTrue(v[5] > -1e-6 && v[5] < 1 + 1e-6 && Math.abs(v[6]) < Math.PI / 6 + 1e-6);
            // Speed and heading take their controls exactly from one step to the next.
            assertEquals(v[3] + v[5], next[3], 1e-5);
            assertEquals(v[4] + v[6], next[4], 1e-5);
            // Euler steps up to the tables' interpolation errors.
            assertEquals(v[3] * Math.cos(v[4]), next[1] - v[1], 0.05);
            assertEquals(v[3] * Math.sin(v[4]), next[2] - v[2], 0.05);
            sumA += v[5];
        }
        // obj equals the sum of the accelerations of steps 0 to 4.
        assertEquals(sumA, value(out, "obj"), 1e-4);
        boolean shown = false;
        // Every frame is disposed; shown records whether one titled "Não Linear" was showing.
        for (Frame frame : Frame.getFrames()) {
            shown |= frame.isShowing() && frame.getTitle().equals("Não Linear");
            frame.dispose();
        }
        assertTrue(shown);
    }
}
