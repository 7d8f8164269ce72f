/*
 * Loads the AUV example into one shared InstanceProblem with DT = 3, a 100 s horizon and VERSION
 * 1, by rewriting config.txt in a temporary folder and pointing Node.job at it. The tests then
 * check the parsed and derived values: the sigmas, the step count, the obstacle half-planes, the
 * VERSION 1 corners, and that the plot paints a near-zero risk share.
 */
package ProOF.apl.jeezzz.auv.v01;

import ProOF.apl.jeezzz.auv.v02.InstanceProblem;
import ProOF.com.language.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The AUV example loaded with DT = 3, T = 100 s and VERSION 1.
 */
public class FileInstanceTest {

    static InstanceProblem inst = new InstanceProblem();

    @BeforeAll
    static void load(@TempDir Path dir) throws Exception {
        // Each replace must match the file's text exactly. If one misses, the default value stays
        // and the asserts below fail.
        String config = Files.readString(Path.of("data/auv/config.txt"))
                .replace("DT (s)\n1\n", "DT (s)\n3\n")
                .replace("T (s)\n10\n", "T (s)\n100\n")
                .replace("VERSION\n0\n", "VERSION\n1\n");
        Files.writeString(dir.resolve("config.txt"), config);
        Files.copy(Path.of("data/auv/map.txt"), dir.resolve("map.txt"));
        // Node.job is set before start, so start reads from the temporary folder.
        Node.job = dir.toFile();
        inst.start();
    }

    @Test
    void configStoresSigmasSquaredAndTAsStepsOfDT() {
        // The std of 0.5 in the file is stored squared, as 0.25.
        assertEquals(0.25, inst.SigmaI, 1e-12);
        assertEquals(0.25, inst.SigmaO, 1e-12);
        // 100 s over DT = 3 s gives 33 steps; the fraction is dropped.
        assertEquals(33, inst.T);
        assertEquals(30, inst.DELTA_Z_MAX, 1e-12);
        // The variance grows by SigmaU = 0.1^2 each step.
        assertEquals(Math.sqrt(0.25 + 4 * 0.01), inst.SigmaI(4), 1e-12);
        // At the last step this is sqrt(0.25 + 0.33), about 0.762.
        assertEquals(Math.sqrt(0.25 + 33 * 0.01), inst.SigmaO(33), 1e-12);
        assertArrayEquals(new double[]{20, 6, 8, 4}, inst.Xinter[0]);
        assertEquals(6, inst.hj[0]);
    }

    @Test
    void edgeNormalsPointOutOfTheClockwiseObstacle() {
        // (25,-20) -> (25,20) -> (40,20) -> (40,-20)
        assertArrayEquals(new double[]{-1, 0}, inst.aji[0][0][0], 1e-12);
        assertArrayEquals(new double[]{0, 1}, inst.aji[0][0][1], 1e-12);
        assertArrayEquals(new double[]{1, 0}, inst.aji[0][0][2], 1e-12);
        assertArrayEquals(new double[]{0, -1}, inst.aji[0][0][3], 1e-12);
        // Each b is a·p for a corner p on that side: -1 * 25 = -25, 1 * 20 = 20, 1 * 40 = 40 and
        // -1 * -20 = 20.
        assertArrayEquals(new double[]{-25, 20, 40, 20}, inst.bji[0][0], 1e-12);
    }

    @Test
    void version1MovesEachCornerOutAlongBothItsEdgesAndKeepsTheObstacle() {
        // Corner (25,-20) moves 0.8 out in both x and y, to (24.2,-20.8), and (40,20) moves to
        // (40.8,20.8).
        assertEquals(24.2, inst.polyV1[0][0][0].getX(), 1e-12);
        assertEquals(-20.8, inst.polyV1[0][0][0].getY(), 1e-12);
        assertEquals(40.8, inst.polyV1[0][0][2].getX(), 1e-12);
        assertEquals(20.8, inst.polyV1[0][0][2].getY(), 1e-12);
        // The unmoved polygon still starts at x = 25.
        assertEquals(25, inst.poly[0][0][0].getX());
    }

    @Test
    void theSavedPlotPaintsAStepWhoseRiskShareTheSolverLeftJustBelowZero() {
        // A risk share of -1e-12, just below zero, must still paint without throwing.
        inst.plot.plot(new double[][]{{0, 0, 2}, {20, 6, 8}}, new double[]{-1e-12, 0.01});
        BufferedImage img = new BufferedImage(inst.WIDTH, inst.HEIGTH, BufferedImage.TYPE_3BYTE_BGR);
        assertDoesNotThrow(() -> inst.plot.paintCartesian(img.getGraphics()));
    }
}
