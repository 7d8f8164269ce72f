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

import org.junit.jupiter.api.Test;

class UAVFullV2RunTest {

    private static double value(String text, String label) {
        Matcher m = Pattern.compile(label + " = (\\S+)").matcher(text);
        assertTrue(m.find(), label);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void landsOnThePadWithinTheRiskBudget() throws Exception {
        Locale.setDefault(Locale.US);
        Files.createDirectories(Path.of("output"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Runner.run("UAVFullV2", "data/uav");
        } finally {
            System.setOut(stdout);
        }
        String text = buf.toString();
        InstanceProblem inst = InstanceProblem.instance;
        assertTrue(value(text, "Risco total") <= value(text, "Delta") + 1e-9);

        // Last row: [T][risks][Pj][x y z vx vy vz]
        Matcher m = Pattern.compile(Pattern.quote(String.format("[%2d]", inst.T)) + "\\[[^]]*\\]\\[[^]]*\\]\\[([^]]*)\\]")
                .matcher(text);
        assertTrue(m.find(), text);
        double x[] = uIO.toVectorDouble(m.group(1));
        assertEquals(0, x[2], 1e-9);
        assertTrue(x[5] >= -1.005 && x[5] <= 0.005, "vz " + x[5]);
        // Inside every side of the bonus zone, the last region.
        int pad = inst.poly[0].length - 1;
        for (int i = 0; i < inst.aji[0][pad].length; i++) {
            double a[] = inst.aji[0][pad][i];
            assertTrue(a[0] * x[0] + a[1] * x[1] <= inst.bji[0][pad][i] + 0.01, "side " + i);
        }
        assertEquals(inst.T + 1, Files.readAllLines(Path.of("output/route.txt")).size());
    }
}
