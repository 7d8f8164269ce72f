/*
 * Runs AUV models through Runner.run with stdout captured, parses the printed step table into
 * per-step arrays of bracket groups, and checks positions, controls and risk shares against the
 * data/auv scenario. run is the shared path for every model test: it redirects System.out,
 * restores it even when the run throws, and requires the "Risco total" and "Delta" labels. It also
 * expects 11 rows and caps the summed risk at 0.05 before it hands the rows to the checks. Each
 * test indexes the groups by position: group 0 holds the step, group 1 the two risk shares and
 * group 3 the position, with later groups holding each model's own variables.
 */
package ProOF.apl.jeezzz.auv;

import ProOF.apl.jeezzz.auv.v02.InstanceProblem;
import ProOF.com.runner.Runner;

import org.apache.commons.math3.special.Erf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each AUV model through the start on data/auv (X0 = (0,0,2), Xinter = (20,6,8) at step 4,
 * Xgoal = (60,0,2), one obstacle of top 6 on x 25..40, y -20..20), read from the table its
 * results() prints: one row per step, its bracket groups as numbers.
 */
public class AUVModelsTest {

    /**
     * Runs the given method on the data/auv folder described above.
     */
    static List<double[][]> run(String method) throws Exception {
        return run(method, "data/auv");
    }

    static List<double[][]> run(String method, String folder) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The capture stream autoflushes, so every printf is in the buffer before it is read. The
        // finally puts the real stdout back even when the run throws, so later tests still print.
        System.setOut(new PrintStream(buffer, true));
        try {
            Runner.run(method, folder);
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString();
        // Both labels must appear, which shows the run reached its results printout; the whole
        // text is the failure message.
        assertTrue(text.contains("Risco total") && text.contains("Delta"), text);
        List<double[][]> rows = new ArrayList<>();
        for (String line : text.split("\n")) {
            // A row line starts with a bracketed step number, which may be space-padded, as in "[
            // 3][...".
            if (line.matches("^\\[\\s*\\d+\\].*")) {
                // Drops the first '[' and the last ']' and splits on "][": "[ 3][0.01 0.02]"
                // becomes " 3][0.01 0.02", then the groups " 3" and "0.01 0.02".
                String[] groups = line.substring(1, line.lastIndexOf(']')).split("\\]\\[");
                double[][] row = new double[groups.length][];
                for (int g = 0; g < groups.length; g++) {
                    // Trimming first matters, because " 3" split on blanks alone gives an empty
                    // first token that parseDouble rejects.
                    String[] parts = groups[g].trim().split("\\s+");
                    row[g] = new double[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        row[g][i] = Double.parseDouble(parts[i]);
                    }
                }
                rows.add(row);
            }
        }
        // Eleven rows, for steps 0 to 10.
        assertEquals(11, rows.size());
        double risk = 0;
        for (double[][] row : rows) {
            // Both shares of group 1, summed over every step, must stay within the 0.05 budget,
            // with 1e-6 of slack.
            risk += row[1][0] + row[1][1];
        }
        assertTrue(risk <= 0.05 + 1e-6, "risk " + risk);
        return rows;
    }

    /**
     * Compares only the first three entries, x, y and z, each within 0.011.
     */
    static void assertAt(double[] expected, double[] state) {
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], state[i], 0.011);
        }
    }

    @Test
    void auvV2PassesTheWaypointToTheGoalClearingTheObstacle() throws Exception {
        // Deletes any earlier outputs first, so the length checks at the end show that this run
        // wrote the LP file and the map image.
        new File("AUVmodel.lp").delete();
        new File("sol_sol_map.txt.png").delete();
        List<double[][]> rows = run("AUVv2");
        assertAt(new double[]{0, 0, 2}, rows.get(0)[3]);
        assertAt(new double[]{20, 6, 8}, rows.get(4)[3]);
        assertAt(new double[]{60, 0, 2}, rows.get(10)[3]);
        for (double[][] row : rows) {
            double[] x = row[3];
            // Strictly inside the obstacle's footprint: 0.01 is shaved off each side, so a point
            // on the boundary does not count.
            if (x[0] > 25.01 && x[0] < 39.99 && Math.abs(x[1]) < 19.99) {
                assertTrue(x[2] >= 6, "inside the obstacle below its top at step " + row[0][0]);
            }
        }
        assertTrue(new File("AUVmodel.lp").length() > 0);
        assertTrue(new File("sol_sol_map.txt.png").length() > 0);
    }

    @Test
    void theStartNamesAnUnknownMethodOrAMissingFile() {
        // An unknown method and a folder without config.txt must each fail with an exception whose
        // message names the cause.
        Exception unknown = assertThrows(IllegalArgumentException.class, () -> Runner.run("AUVv9", "data/auv"));
        assertTrue(unknown.getMessage().contains("AUVv9"));
        Exception missing = assertThrows(FileNotFoundException.class, () -> Runner.run("AUVv2", "data"));
        assertTrue(missing.getMessage().contains("config.txt"));
    }

    @Test
    void auvV3TakesOneOfTheFourConesAtEachStep() throws Exception {
        List<double[][]> rows = run("AUVv3");
        assertAt(new double[]{60, 0, 2}, rows.get(10)[3]);
        // k = sqrt(2) / tan(26°) scales the vertical move. The sign alternates with t: at t = 0
        // the bound is -k * u[2] - 0.05, and at t = 1 it is +k * u[2] - 0.05, where 0.05 is slack.
        double k = Math.sqrt(2) / Math.tan(26 * Math.PI / 180);
        for (int t = 0; t < 10; t++) {
            double[] u = rows.get(t)[4];
            double bound = Math.pow(-1, t + 1) * k * u[2] - 0.05;
            // At least one of the four sums ±u[0] ± u[1] must reach the bound.
            assertTrue(u[0] + u[1] >= bound || -u[0] + u[1] >= bound || u[0] - u[1] >= bound || -u[0] - u[1] >= bound,
                    "no cone holds at step " + t);
        }
    }

    @Test
    void auvV4MovesThreeOrFourUpAtTheOddStepsItChooses() throws Exception {
        List<double[][]> rows = run("AUVv4");
        assertAt(new double[]{60, 0, 2}, rows.get(10)[3]);
        // wt[t] for even t in 2..T-1 picks the move of step t-1.
        for (int t = 1; t < 9; t += 2) {
            // At each odd step from 1 to 7, the third entry of group 5 must be 3 or 4, within
            // 0.011.
            double uz = rows.get(t)[5][2];
            assertTrue(Math.abs(uz - 3) < 0.011 || Math.abs(uz - 4) < 0.011, "step " + t + " moves " + uz);
        }
    }

    @Test
    void auvV10ReachesEachWaypointOnceWhereKMarksIt() throws Exception {
        List<double[][]> rows = run("AUVFullV10_modificadaV5");
        // -1 means no step has been marked yet. K, the first entry of group 5, counts as set above
        // 0.5 and may be set at only one step, where the AUV must sit on the waypoint.
        int reached = -1;
        for (int t = 0; t < rows.size(); t++) {
            if (rows.get(t)[5][0] > 0.5) {
                assertEquals(-1, reached, "K marks the waypoint twice");
                reached = t;
                assertAt(new double[]{20, 6, 8}, rows.get(t)[3]);
            }
        }
        assertTrue(reached >= 0, "the waypoint is never reached");
        for (int t = 0; t < rows.size(); t++) {
            // w, the first entry of group 4, is 1 up to and including the marked step and 0 after
            // it.
            assertEquals(t <= reached ? 1 : 0, rows.get(t)[4][0], 0.011, "w at step " + t);
        }
    }

    @Test
    void auvV5KeepsWDownOnceItFallsAndReachesTheWaypointWhileWIsUp() throws Exception {
        List<double[][]> rows = run("AUVv5");
        for (int t = 1; t < rows.size(); t++) {
            // w may fall from one step to the next but never rise, beyond 0.011 of slack.
            assertTrue(rows.get(t)[4][0] <= rows.get(t - 1)[4][0] + 0.011, "w rises at step " + t);
        }
        // At step 4, the waypoint's step, w is still 1 and the AUV is on the waypoint.
        assertEquals(1, rows.get(4)[4][0], 0.011);
        assertAt(new double[]{20, 6, 8}, rows.get(4)[3]);
        // Gt keeps the depth of its own step: [..][r][u][S E G].
        for (int t = 0; t < 10; t++) {
            // G counts as on above 0.5. Wherever it is on, the vertical move of that step must be
            // zero within 0.011.
            assertTrue(rows.get(t)[7][2] < 0.5 || Math.abs(rows.get(t)[6][2]) < 0.011, "G moves at step " + t);
        }
    }

    @Test
    void v05ModelsAllotTheRiskOfPassingBesideATallObstacle(@TempDir Path dir) throws Exception {
        // Obstacle std 2.5, the waypoint (40,0,2) at step 8 behind an obstacle 100 high on x 15..25,
        // y -10..10: while w is 1, Ojt covers the chance, with std SigmaO(t), of reaching its nearest side.
        Files.writeString(dir.resolve("config.txt"), Files.readString(Path.of("data/auv/config.txt"))
                .replace("SigmaZ (std of the obstacle position)\n0.5\n", "SigmaZ (std of the obstacle position)\n2.5\n")
                .replace("20 6 8 4\n", "40 0 2 8\n"));
        // The replacement keeps the map's layout of a height line, then x coordinates, then y
        // coordinates, so only the obstacle changes.
        Files.writeString(dir.resolve("map.txt"), Files.readString(Path.of("data/auv/map.txt"))
                .replace("6\n25 25 40 40\n-20 20 20 -20\n", "100\n15 15 25 25\n-10 10 10 -10\n"));
        for (String method : new String[]{"AUVFullV10_modificadaV5", "AUVv5"}) {
            List<double[][]> rows = run(method, dir.toString());
            // The static instance holds the run just made, so it is read again after each method's
            // run.
            InstanceProblem inst = InstanceProblem.instance;
            for (int t = 0; t < rows.size(); t++) {
                double[] x = rows.get(t)[3];
                // out is the largest of a·x - b over the obstacle's sides. It is negative inside,
                // where its size is the distance to the nearest side.
                double out = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < inst.aji[0][0].length; i++) {
                    out = Math.max(out, inst.aji[0][0][i][0] * x[0] + inst.aji[0][0][i][1] * x[1] - inst.bji[0][0][i]);
                }
                // The Gaussian tail erfc(out / (sqrt(2) * sigma)) / 2; for example, out = 0 gives
                // 0.5.
                double chance = Erf.erfc(out / (Math.sqrt(2) * inst.SigmaO(t))) / 2;
                // Only steps with w on are held to the chance: at those steps Ojt, the second risk
                // share, must cover it within 1e-4.
                assertTrue(rows.get(t)[4][0] < 0.5 || chance <= rows.get(t)[1][1] + 1e-4,
                        method + " step " + t + ": chance " + chance + ", Ojt " + rows.get(t)[1][1]);
            }
        }
    }
}
