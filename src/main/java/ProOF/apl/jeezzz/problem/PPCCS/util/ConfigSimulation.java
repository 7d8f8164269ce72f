package ProOF.apl.jeezzz.problem.PPCCS.util;

/**
 * Switches of a UAV simulation run.
 */
public class ConfigSimulation {

    /**
     * Redraws the path at each solution and keeps it as a frame of the GIF.
     */
    public static boolean PLOT = true;
}
