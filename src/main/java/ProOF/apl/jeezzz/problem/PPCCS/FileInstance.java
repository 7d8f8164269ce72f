package ProOF.apl.jeezzz.problem.PPCCS;

import ProOF.utilities.uIO;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Loads the UAV's config and map files into its InstanceProblem, in the AUV FileInstance's format
 * (a label line above each value), and saves the plot as a PNG and an animated GIF.
 */
public class FileInstance {

    private final InstanceProblem inst;
    private final List<BufferedImage> frames = new ArrayList<>();
    // The name of the last PNG; the GIF goes beside it.
    private String name;

    public FileInstance(InstanceProblem inst) {
        this.inst = inst;
    }

    /**
     * The order matters: the config supplies X0 for the range, and the map must be read before
     * adjustRange2 so that the margin covers every region. inst.plot must exist before load().
     */
    public void load() throws FileNotFoundException {
        loadConfig();
        inst.plot.adjustRange1();
        loadMap();
        inst.plot.adjustRange2();

        // This opens the window with the map alone; paths come later through plot(path).
        inst.plot.plot("Plot 2D", null);
    }

    /**
     * Sigmas are stored squared; A and B are read a row per line, the bounds as x y z.
     */
    private void loadConfig() throws FileNotFoundException {
        Scanner in = new Scanner(inst.FILE_CONFIG);
        // Every value sits below a label line, which is skipped.
        in.nextLine();
        // The file holds standard deviations; the square is stored. For example, 0.5 becomes 0.25.
        inst.SigmaI = Math.pow(Double.parseDouble(in.nextLine()), 2);
        in.nextLine();
        inst.SigmaO = Math.pow(Double.parseDouble(in.nextLine()), 2);
        in.nextLine();
        inst.SigmaU = Math.pow(Double.parseDouble(in.nextLine()), 2);

        in.nextLine();
        for (int i = 0; i < 6; i++) {
            inst.A[i] = uIO.toVectorDouble(in.nextLine());
        }
        in.nextLine();
        for (int i = 0; i < 6; i++) {
            inst.B[i] = uIO.toVectorDouble(in.nextLine());
        }

        in.nextLine();
        // DT stays local and only turns the duration into steps. A DT of 0 makes the division
        // below throw ArithmeticException.
        int DT = Integer.parseInt(in.nextLine());
        in.nextLine();
        inst.X0 = uIO.toVectorDouble(in.nextLine());
        in.nextLine();
        inst.A_MIN = uIO.toVectorDouble(in.nextLine());
        in.nextLine();
        inst.A_MAX = uIO.toVectorDouble(in.nextLine());
        in.nextLine();
        inst.V_MIN = uIO.toVectorDouble(in.nextLine());
        in.nextLine();
        inst.V_MAX = uIO.toVectorDouble(in.nextLine());

        in.nextLine();
        // A duration in seconds, turned into steps of DT as the AUV's FileInstance does.
        inst.T = Integer.parseInt(in.nextLine()) / DT;

        in.nextLine();
        double size[] = uIO.toVectorDouble(in.nextLine());
        // The casts truncate: 800.7 becomes 800.
        inst.WIDTH = (int) size[0];
        inst.HEIGTH = (int) size[1];

        in.nextLine();
        inst.DELTA = Double.parseDouble(in.nextLine());
        in.close();

        // Faces k and k+3 of the control box: U[k] >= A_MIN[k] and -U[k] >= -A_MAX[k].
        for (int k = 0; k < 3; k++) {
            inst.ai[k][k] = 1;
            inst.bi[k] = inst.A_MIN[k];
            inst.ai[k + 3][k] = -1;
            inst.bi[k + 3] = -inst.A_MAX[k];
        }
    }

    /**
     * Three groups, each a label line and its count: collidable [0], collidable [1], bonus [2].
     * Each region is a label line, its height, its x line and its y line.
     */
    private void loadMap() throws FileNotFoundException {
        Scanner sc = new Scanner(inst.FILE_MAP);
        List<Point2D[]> regions = new ArrayList<>();
        List<Double> heights = new ArrayList<>();
        for (int g = 0; g < 3; g++) {
            sc.nextLine();
            // A count of 0 leaves the group empty, but its label and count lines are still read.
            inst.SIZE_REGIONS[g] = Integer.parseInt(sc.nextLine());
            for (int j = 0; j < inst.SIZE_REGIONS[g]; j++) {
                sc.nextLine();
                heights.add(Double.parseDouble(sc.nextLine()));
                // The y line needs at least as many values as the x line; extra y values are
                // ignored.
                double x[] = uIO.toVectorDouble(sc.nextLine());
                double y[] = uIO.toVectorDouble(sc.nextLine());
                Point2D region[] = new Point2D[x.length];
                for (int i = 0; i < x.length; i++) {
                    region[i] = new Point2D.Double(x[i], y[i]);
                    // Every vertex widens the plot range before adjustRange2 adds the margin.
                    inst.plot.adjustRange3(x[i], y[i]);
                }
                regions.add(region);
            }
        }
        sc.close();
        // All regions go into the single layer poly[0] in file order: group 0, then group 1, then
        // the bonus zones. That order is why the first obstacles() regions are the collidable
        // ones.
        inst.poly = new Point2D[][][]{regions.toArray(new Point2D[0][])};
        // hj[j] is the height of region j in poly[0].
        inst.hj = heights.stream().mapToDouble(Double::doubleValue).toArray();

        // aji, bji as the AUV's FileInstance computes them, through a temporary AUV instance.
        ProOF.apl.jeezzz.auv.v02.InstanceProblem auv = new ProOF.apl.jeezzz.auv.v02.InstanceProblem();
        // J counts every region, bonus zones included, so each one gets its faces in aji and bji.
        auv.J = regions.size();
        auv.poly = inst.poly;
        // The first index is the one layer, matching poly.
        auv.aji = new double[1][auv.J][][];
        auv.bji = new double[1][auv.J][];
        ProOF.apl.jeezzz.auv.v01.FileInstance auvFile = new ProOF.apl.jeezzz.auv.v01.FileInstance();
        auvFile.setInstance(auv);
        auvFile.calibrateAandB();
        inst.aji = auv.aji;
        inst.bji = auv.bji;
    }

    private BufferedImage render() {
        // The image has the window's size and is painted by the same code, so saved images match
        // the window.
        BufferedImage img = new BufferedImage(inst.WIDTH, inst.HEIGTH, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = img.getGraphics();
        inst.plot.paintCartesian(g);
        g.dispose();
        return img;
    }

    /**
     * Writes the plot to ./sol_name.png.
     */
    public void save(String name) throws IOException {
        // saveGif() takes its file name from the last save(), so call save() before it.
        this.name = name;
        // The path is relative to the working directory, and an existing file of that name is
        // replaced.
        ImageIO.write(render(), "png", new File("./sol_" + name + ".png"));
    }

    public void saveBufferGif() {
        // Each frame is kept in memory, and saveGif() writes every frame buffered so far.
        frames.add(render());
    }

    /**
     * Writes the buffered frames as one looping GIF beside the last PNG, half a second a frame.
     */
    public void saveGif() throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File("./sol_" + name + ".gif"))) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames) {
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);

                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                // With disposal "none", each frame stays on screen under the next one.
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // GIF delays are in hundredths of a second: 50 is half a second.
                control.setAttribute("delayTime", "50");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);

                // This is an identity comparison: the loop block goes only into the first frame's
                // metadata.
                if (frame == frames.get(0)) {
                    // NETSCAPE2.0 block: loop count 0, forever.
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    // Byte 1 is the sub-block id, followed by the loop count as two little-endian
                    // bytes.
                    app.setUserObject(new byte[]{1, 0, 0});
                    apps.appendChild(app);
                    root.appendChild(apps);
                }
                // The edited tree must be written back into meta, or the writer uses the defaults.
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        // The writer is released after its stream has closed.
        writer.dispose();
    }
}
