package ProOF.apl.jeezzz.auv.v02;

import ProOF.apl.jeezzz.auv.util.Plot2D;
import ProOF.apl.jeezzz.auv.v01.FileInstance;
import ProOF.com.language.Node;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.File;

/**
 * The AUV instance shared by the models: the config and map of the run's instance folder
 * (config.txt, map.txt), loaded by FileInstance, and the plot that shows them.
 */
public class InstanceProblem extends Node implements Plot2D.Scene {

    /**
     * One instance is shared by every model of the run.
     */
    public static InstanceProblem instance = new InstanceProblem();

    public File FILE_CONFIG;
    public File FILE_MAP;
    public Plot2D plot;
    public FileInstance file;
    public int NUMBER_OF_EXECUTION;

    // Sigmas are stored squared (variances).
    public double SigmaI, SigmaZ, SigmaO, SigmaU;
    public double A[][] = new double[6][6];
    public double B[][] = new double[6][3];
    public int DT;
    public double X0[] = new double[6];
    public double Xgoal[] = new double[3];
    // Speeds per second; DELTA_Z_MIN/MAX are the same per step (speed times DT).
    public double V_MIN, V_MAX, A_MIN, A_MAX, DELTA_Z_MIN, DELTA_Z_MAX;
    public int T;
    public int WIDTH, HEIGTH;
    public double DELTA;
    public boolean ONLINE;
    public int VERSION;
    public int NUMBER_STATE_INTERMEDIATE;
    public double Xinter[][];

    public int L, J;
    public Point2D poly[][][];
    public Point2D polyV1[][][];
    public double aji[][][][];
    public double bji[][][];
    // Obstacle tops: nivel as read, hj as the models read it.
    public double nivel[], hj[];

    @Override
    public String name() {
        return "AUV instance";
    }

    @Override
    public void start() throws Exception {
        FILE_CONFIG = new File(Node.job, "config.txt");
        FILE_MAP = new File(Node.job, "map.txt");
        plot = new Plot2D(this);
        file = new FileInstance();
        file.setInstance(this);
        file.load();
        // hj refers to the same array as nivel; it is not a copy.
        hj = nivel;
        // SigmaO takes the variance read as SigmaZ.
        SigmaO = SigmaZ;
        // Here V_MIN and V_MAX are speeds; the deltas are the distance per step. For example,
        // V_MAX = 2 and DT = 5 give DELTA_Z_MAX = 10.
        DELTA_Z_MIN = V_MIN * DT;
        DELTA_Z_MAX = V_MAX * DT;
    }

    /**
     * Standard deviation of the position at step t: the variance grows by SigmaU each step.
     */
    public double SigmaI(int t) {
        // The variances add up over the steps. For example, SigmaI = 4, SigmaU = 1 and t = 5 give
        // sqrt(9) = 3.
        return Math.sqrt(SigmaI + t * SigmaU);
    }

    public double SigmaO(int t) {
        return Math.sqrt(SigmaO + t * SigmaU);
    }

    @Override
    public double[][] marks() {
        double marks[][] = new double[2 + NUMBER_STATE_INTERMEDIATE][];
        marks[0] = X0;
        marks[1] = Xgoal;
        // Row 0 is the start and row 1 the goal. Xinter needs at least NUMBER_STATE_INTERMEDIATE
        // rows, or arraycopy throws.
        System.arraycopy(Xinter, 0, marks, 2, NUMBER_STATE_INTERMEDIATE);
        return marks;
    }

    @Override
    public Point2D[][] regions() {
        // Only the first layer of poly is drawn.
        return poly[0];
    }

    @Override
    public int obstacles() {
        return J;
    }

    @Override
    public double[] heights() {
        return nivel;
    }

    @Override
    public Dimension size() {
        return new Dimension(WIDTH, HEIGTH);
    }
}
