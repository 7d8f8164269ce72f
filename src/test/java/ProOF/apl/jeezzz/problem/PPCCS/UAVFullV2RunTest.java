/*
 * Runs the UAVFullV2 model on the UAV example and on modified copies of it, then parses the
 * printed table to check the landing, obstacle clearance, speed limits and the chance promised on
 * the pad. run captures stdout around Runner.run and requires the total risk to stay within Delta.
 * It leaves InstanceProblem.instance holding that run's instance for the checks. row pulls one
 * bracket group from one step's line, and instance writes edited copies of the config and map into
 * a temporary folder.
 */
package ProOF.apl.jeezzz.problem.PPCCS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ProOF.com.runner.Runner;
import ProOF.utilities.uIO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.special.Erf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UAVFullV2RunTest {

    private static double value(String text, String label) {
        // Finds the first number after "label = "; the label is used as a regex as it stands.
        Matcher m = Pattern.compile(label + " = (\\S+)").matcher(text);
        assertTrue(m.find(), label);
        return Double.parseDouble(m.group(1));
    }

    private static String run(Path folder) throws Exception {
        // The US locale prints numbers with a dot, which Double.parseDouble reads.
        Locale.setDefault(Locale.US);
        // The run writes output/route.txt, so the folder must exist.
        Files.createDirectories(Path.of("output"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Runner.run("UAVFullV2", folder.toString());
        } finally {
            System.setOut(stdout);
        }
        String text = buf.toString();
        // The total risk must stay within Delta, plus 1e-9 of round-off.
        assertTrue(value(text, "Risco total") <= value(text, "Delta") + 1e-9);
        return text;
    }

    /**
     * The numbers of bracket group g of step t's row: [t][risks][Pj][x y z vx vy vz][u].
     */
    private static double[] row(String text, int t, int g) {
        // Matches the whole line that starts with "[ t]", with t padded to two places, as in "[
        // 5]". The captured text lacks its outer brackets, so after splitting on "][" the index g
        // - 1 gives group g, with the step counted as group 0.
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(String.format("[%2d]", t)) + "\\[(.*)\\]$").matcher(text);
        assertTrue(m.find(), text);
        return uIO.toVectorDouble(m.group(1).split("\\]\\[")[g - 1]);
    }

    /**
     * The UAV example in dir, each pair of texts {old, new} replaced in its config and map.
     */
    private static Path instance(Path dir, String... pairs) throws Exception {
        for (String file : new String[]{"config.txt", "map.txt"}) {
            String text = Files.readString(Path.of("data/uav", file));
            // pairs alternate old and new text. Each pair is tried on both files, and a text a
            // file lacks leaves that file unchanged.
            for (int i = 0; i < pairs.length; i += 2) {
                text = text.replace(pairs[i], pairs[i + 1]);
            }
            Files.writeString(dir.resolve(file), text);
        }
        return dir;
    }

    @Test
    void landsOnThePadWithinTheRiskBudget() throws Exception {
        String text = run(Path.of("data/uav"));
        InstanceProblem inst = InstanceProblem.instance;

        // Group 3 of the final step holds x, y, z, vx, vy and vz.
        double x[] = row(text, inst.T, 3);
        // Landed: the height is 0 and the vertical speed lies between -1 and 0, with 0.005 of
        // slack.
        assertEquals(0, x[2], 1e-9);
        assertTrue(x[5] >= -1.005 && x[5] <= 0.005, "vz " + x[5]);
        // Inside every side of the bonus zone, the last region.
        int pad = inst.poly[0].length - 1;
        for (int i = 0; i < inst.aji[0][pad].length; i++) {
            double a[] = inst.aji[0][pad][i];
            assertTrue(a[0] * x[0] + a[1] * x[1] <= inst.bji[0][pad][i] + 0.01, "side " + i);
        }
        // route.txt holds one line per state, T + 1 in all.
        assertEquals(inst.T + 1, Files.readAllLines(Path.of("output/route.txt")).size());
    }

    @Test
    void keepsOutOfAHangarBesideThePadAndWithinTheSpeedsToTheLastSteps(@TempDir Path dir) throws Exception {
        // The antenna becomes a hangar 4 high on x 44..50, y -12..12, and vy is kept within -4..4.
        String text = run(instance(dir, "-10 -10 -3\n", "-10 -4 -3\n", "10 10 3\n", "10 4 3\n",
                "8\n22 22 32 32\n18 26 26 18\n", "4\n44 44 50 50\n-12 12 12 -12\n"));
        InstanceProblem inst = InstanceProblem.instance;
        for (int t = 0; t <= inst.T; t++) {
            double x[] = row(text, t, 3);
            // Speeds are checked only at inner steps; the start and the final step are left out.
            for (int i = 0; t > 0 && t < inst.T && i < 3; i++) {
                assertTrue(x[3 + i] >= inst.V_MIN[i] - 0.005 && x[3 + i] <= inst.V_MAX[i] + 0.005, "step " + t + " v" + i + " " + x[3 + i]);
            }
            // The collidable regions are those of the first two groups. A point inside all of a
            // region's sides must be at or above that region's height.
            for (int j = 0; j < inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1]; j++) {
                boolean inside = true;
                for (int i = 0; i < inst.aji[0][j].length; i++) {
                    inside &= inst.aji[0][j][i][0] * x[0] + inst.aji[0][j][i][1] * x[1] <= inst.bji[0][j][i];
                }
                assertTrue(!inside || x[2] >= inst.hj[j], "step " + t + " inside region " + j + " at z " + x[2]);
            }
        }
    }

    @Test
    void promisesNoMoreThanTheChanceOfLandingOnThePad(@TempDir Path dir) throws Exception {
        // Obstacle std 2.5, DELTA 0.2, a pad of 10 x 10: Pj is at most 1 - the chance, with the
        // final std SigmaO(T), of ending beyond each side.
        String text = run(instance(dir, "obstacle position)\n0.5\n", "obstacle position)\n2.5\n", "DELTA\n0.05", "DELTA\n0.2",
                "48 48 60 60\n-6 6 6 -6", "49 49 59 59\n-5 5 5 -5"));
        InstanceProblem inst = InstanceProblem.instance;
        double x[] = row(text, inst.T, 3);
        int pad = inst.poly[0].length - 1;
        double chance = 1;
        for (int i = 0; i < inst.aji[0][pad].length; i++) {
            double a[] = inst.aji[0][pad][i];
            // Subtracts, for each side, the Gaussian chance of ending beyond it, erfc(d / (sqrt(2)
            // * sigma)) / 2, where d is the distance inside that side. By the union bound the
            // result is a lower bound on landing inside; d = 0 takes off 0.5.
            chance -= Erf.erfc((inst.bji[0][pad][i] - a[0] * x[0] - a[1] * x[1]) / (Math.sqrt(2) * inst.SigmaO(inst.T))) / 2;
        }
        // Pj is the first number of group 2 at the final step.
        double Pj = row(text, inst.T, 2)[0];
        assertTrue(Pj <= chance + 1e-3, "Pj " + Pj + " chance " + chance);
    }
}
