/*
 * Loads the UAV example with DT = 2 and a hand-written map into a shared InstanceProblem. It then
 * checks how start groups the regions in map order, the half-planes of a region, the faces of the
 * control box and the sigmas per step.
 */
package ProOF.apl.jeezzz.problem.PPCCS;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ProOF.com.language.Node;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInstanceTest {

    static InstanceProblem inst = new InstanceProblem();

    /**
     * The UAV config with DT = 2, and a map of 2 + 1 collidable regions and 1 bonus zone.
     */
    @BeforeAll
    static void load(@TempDir Path dir) throws Exception {
        String config = Files.readString(Path.of("data/uav/config.txt"));
        Files.writeString(dir.resolve("config.txt"), config.replace("DT (s)\n1\n", "DT (s)\n2\n"));
        String square = "0 0 1 1\n0 1 1 0\n";
        // Groups c0 (two regions), c1 (one) and bonus (one). Each region is "r", its height, then
        // a line of four x coordinates and a line of four y coordinates.
        Files.writeString(dir.resolve("map.txt"), "c0\n2\nr\n1\n" + square + "r\n2\n" + square
                + "c1\n1\nr\n3\n" + square + "bonus\n1\nr\n4\n5 5 6 6\n0 1 1 0\n");
        Node.job = dir.toFile();
        inst.start();
    }

    @Test
    void mapGroupsKeepTheirOrder() {
        // Region counts per group come in map order, and heights are flattened across the groups.
        assertArrayEquals(new int[]{2, 1, 1}, inst.SIZE_REGIONS);
        assertArrayEquals(new double[]{1, 2, 3, 4}, inst.hj);
        // Region index 3 is the bonus square, whose first corner is (5,0).
        assertEquals(5, inst.poly[0][3][0].getX());
        // Clockwise vertices: the first side's normal points outward, to -x.
        assertArrayEquals(new double[]{-1, 0}, inst.aji[0][3][0], 1e-12);
        // b = a·p = -1 * 5 = -5 at that corner.
        assertEquals(-5, inst.bji[0][3][0], 1e-12);
    }

    @Test
    void controlBoxFaces() {
        // Face 0 has normal +x and pairs with A_MIN[0]; face 5 has normal -z and pairs with
        // -A_MAX[2].
        assertArrayEquals(new double[]{1, 0, 0}, inst.ai[0]);
        assertEquals(inst.A_MIN[0], inst.bi[0]);
        assertArrayEquals(new double[]{0, 0, -1}, inst.ai[5]);
        assertEquals(-inst.A_MAX[2], inst.bi[5]);
    }

    @Test
    void sigmasGrowPerStepOfDT() {
        assertEquals(6, inst.T);
        assertEquals(0.5, inst.SigmaI(0), 1e-12);
        // At the last step, 6 increments of 0.01 are added to 0.25.
        assertEquals(Math.sqrt(0.25 + 6 * 0.01), inst.SigmaO(inst.T), 1e-12);
    }
}
