package ProOF.utilities;

/**
 * Text input helpers.
 */
public class uIO {

    /**
     * The numbers of one line, separated by blanks.
     */
    public static double[] toVectorDouble(String line) {
        // The line is trimmed first, or a leading blank would give an empty first field. An empty
        // line still throws NumberFormatException.
        String[] parts = line.trim().split("\\s+");
        double[] v = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Double.parseDouble(parts[i]);
        }
        return v;
    }
}
