package ProOF.apl.jeezzz.auv.util;

/**
 * Switches of a simulation run.
 */
public class ConfigSimulation {

    /**
     * Draws the map and redraws the path at each solution.
     */
    public static boolean PLOT = true;
}
