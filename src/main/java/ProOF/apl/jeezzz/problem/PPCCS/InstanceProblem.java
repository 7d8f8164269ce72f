package ProOF.apl.jeezzz.problem.PPCCS;

import ProOF.apl.jeezzz.auv.util.Plot2D;
import ProOF.com.language.Node;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.File;

/**
 * The UAV instance read by UAVFullV2: the config and map of the run's instance folder (config.txt,
 * map.txt), loaded by FileInstance, and the plot that shows them.
 */
public class InstanceProblem extends Node implements Plot2D.Scene {

    /**
     * One instance is shared by the UAV model of the run.
     */
    public static InstanceProblem instance = new InstanceProblem();

    public File FILE_CONFIG;
    public File FILE_MAP;
    public Plot2D plot;
    public FileInstance file;

    // Sigmas are stored squared (variances).
    public double SigmaI, SigmaO, SigmaU;
    /**
     * loadConfig replaces each row with one line of the file.
     */
    public double A[][] = new double[6][], B[][] = new double[6][];
    public double X0[];
    // Per axis x, y, z.
    public double A_MIN[], A_MAX[], V_MIN[], V_MAX[];
    // The control box A_MIN..A_MAX as six faces ai.U >= bi.
    public double ai[][] = new double[6][3];
    public double bi[] = new double[6];
    public int T;
    public int WIDTH, HEIGTH;
    public double DELTA;

    // Map regions: SIZE_REGIONS[0] and [1] collidable, then [2] bonus landing zones.
    public int SIZE_REGIONS[] = new int[3];
    public Point2D poly[][][];
    public double aji[][][][];
    public double bji[][][];
    public double hj[];

    @Override
    public String name() {
        return "UAV instance";
    }

    @Override
    public void start() throws Exception {
        FILE_CONFIG = new File(Node.job, "config.txt");
        FILE_MAP = new File(Node.job, "map.txt");
        // The plot must exist before load(), which widens its range and opens the window.
        plot = new Plot2D(this);
        file = new FileInstance(this);
        file.load();
    }

    /**
     * Standard deviation of the position at step t: the variance grows by SigmaU each step.
     */
    public double SigmaI(int t) {
        // For example, SigmaI = 4, SigmaU = 1 and t = 5 give sqrt(9) = 3.
        return Math.sqrt(SigmaI + t * SigmaU);
    }

    public double SigmaO(int t) {
        return Math.sqrt(SigmaO + t * SigmaU);
    }

    @Override
    public double[][] marks() {
        // Only the start is marked; this instance has no goal or intermediate states.
        return new double[][]{X0};
    }

    @Override
    public Point2D[][] regions() {
        return poly[0];
    }

    @Override
    public int obstacles() {
        // The two collidable groups come first in poly[0], so together they are the obstacles; the
        // bonus zones follow.
        return SIZE_REGIONS[0] + SIZE_REGIONS[1];
    }

    @Override
    public double[] heights() {
        return hj;
    }

    @Override
    public Dimension size() {
        return new Dimension(WIDTH, HEIGTH);
    }
}
