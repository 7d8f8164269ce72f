package ProOF.apl.jeezzz.auv.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The map seen from above: the regions of the map, the marked states and the path (x, y of each
 * step, its third coordinate written beside it), in a window and in the saved images.
 */
public class Plot2D extends JPanel {

    /**
     * What an instance gives the plot to draw.
     */
    public interface Scene {

        /**
         * Start, goal and intermediate states: x and y in each row's first two columns.
         */
        double[][] marks();

        /**
         * The map's regions; the first obstacles() of them are obstacles, any after them bonus
         * zones.
         */
        Point2D[][] regions();

        int obstacles();

        /**
         * The height of each region.
         */
        double[] heights();

        /**
         * The size of the drawing, in pixels.
         */
        Dimension size();
    }

    private final Scene scene;
    private JFrame frame;
    /**
     * The minima start at Double.MAX_VALUE and the maxima at -Double.MAX_VALUE, so the first point
     * taken in sets both ends. Double.MIN_VALUE is the smallest positive double, not the most
     * negative one.
     */
    private double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    private double path[][];
    private double risk[];

    public Plot2D(Scene scene) {
        this.scene = scene;
        setBackground(Color.WHITE);
    }

    /**
     * Takes the marked states into the range; call after the config is read.
     */
    public void adjustRange1() {
        // Only x and y of each mark count; X0 must be set before this call.
        for (double mark[] : scene.marks()) {
            adjustRange3(mark[0], mark[1]);
        }
    }

    /**
     * Takes one point of the map into the range.
     */
    public void adjustRange3(double x, double y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /**
     * Leaves a margin of a tenth of the range around it; call after the map is read.
     */
    public void adjustRange2() {
        // The margin is at least 1, so a single point or a flat range still has a width to divide
        // by. For example, x 0..50 and y 0..20 give a margin of 5 and an x range of -5..55.
        double margin = Math.max(1, Math.max(maxX - minX, maxY - minY) / 10);
        minX -= margin;
        maxX += margin;
        minY -= margin;
        maxY += margin;
    }

    /**
     * Opens the window with title and draws path (null: the map alone).
     */
    public void plot(String title, double path[][]) {
        frame = new JFrame(title);
        setPreferredSize(scene.size());
        frame.add(this);
        frame.pack();
        // Closing the window ends the whole program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        plot(path);
    }

    public void plot(double path[][]) {
        plot(path, null);
    }

    /**
     * Redraws with path and, when given, the risk taken at each step (its states turn red).
     */
    public void plot(double path[][], double risk[]) {
        this.path = path;
        this.risk = risk;
        repaint();
    }

    public JFrame getFrame() {
        return frame;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintCartesian(g);
    }

    public void paintCartesian(Graphics g) {
        // Path and risk are read once, so the whole paint uses the same pair even if plot()
        // replaces them meanwhile.
        double path[][] = this.path, risk[] = this.risk;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Dimension size = scene.size();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, size.width, size.height);
        // Both axes share one scale so the map keeps its proportions; the tighter fit wins. For
        // example, 800x600 pixels over a range of 100x50 gives min(8, 12) = 8.
        double scale = Math.min(size.width / (maxX - minX), size.height / (maxY - minY));
        Point2D regions[][] = scene.regions();
        for (int j = 0; regions != null && j < regions.length; j++) {
            int xs[] = new int[regions[j].length];
            int ys[] = new int[regions[j].length];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = px(regions[j][i].getX(), scale);
                ys[i] = py(regions[j][i].getY(), scale, size);
            }
            // Regions indexed below obstacles() are drawn grey, and any after them green.
            g2.setColor(j < scene.obstacles() ? Color.LIGHT_GRAY : new Color(180, 230, 180));
            g2.fillPolygon(xs, ys, xs.length);
            g2.setColor(Color.DARK_GRAY);
            g2.drawPolygon(xs, ys, xs.length);
            // heights() needs an entry for every region, in the same order.
            g2.drawString(String.format("h=%.1f", scene.heights()[j]), xs[0] + 3, ys[0] - 3);
        }
        g2.setColor(Color.BLACK);
        for (double mark[] : scene.marks()) {
            g2.drawRect(px(mark[0], scale) - 5, py(mark[1], scale, size) - 5, 10, 10);
        }
        if (path == null) {
            return;
        }
        double maxRisk = 0;
        for (int t = 0; risk != null && t < risk.length; t++) {
            maxRisk = Math.max(maxRisk, risk[t]);
        }
        g2.setStroke(new BasicStroke(2));
        for (int t = 0; t < path.length; t++) {
            int x = px(path[t][0], scale);
            int y = py(path[t][1], scale, size);
            if (t > 0) {
                g2.setColor(Color.BLUE);
                g2.drawLine(px(path[t - 1][0], scale), py(path[t - 1][1], scale, size), x, y);
            }
            // Red goes from 0 to 1 as the step's risk goes up to the largest one, and negative
            // risks count as 0. With no risk array, or only zero risks, every state stays blue.
            // Otherwise risk needs at least path.length entries.
            float red = maxRisk > 0 ? (float) Math.max(0, risk[t] / maxRisk) : 0;
            g2.setColor(new Color(red, 0, 1 - red));
            g2.fillOval(x - 4, y - 4, 8, 8);
            // The third coordinate is written only when the row has one.
            if (path[t].length > 2) {
                g2.drawString(String.format("%.1f", path[t][2]), x + 5, y + 12);
            }
        }
    }

    private int px(double x, double scale) {
        return (int) ((x - minX) * scale);
    }

    private int py(double y, double scale, Dimension size) {
        // Screen y grows downward, so y is flipped: minY lands on the bottom edge.
        return size.height - (int) ((y - minY) * scale);
    }
}
