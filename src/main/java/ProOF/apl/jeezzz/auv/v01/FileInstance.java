/*
 * Reads a labelled text configuration file and an obstacle-map file into the shared
 * InstanceProblem, derives a half-plane description of every obstacle edge, and draws the plot
 * into a PNG. setInstance must be called first, and load then runs in a fixed order: loadConfig,
 * loadMap with plot-range updates around it, the optional vertex shift, then plotting.
 * calibrateAandB builds aji (unit edge normals) and bji (offsets) from poly. adjustPolygons reads
 * those normals to move the separate polyV1 points and then recalibrates from poly. save paints
 * the current plot onto an image of WIDTH by HEIGTH pixels.
 */
package ProOF.apl.jeezzz.auv.v01;

import ProOF.apl.jeezzz.auv.v02.InstanceProblem;
import ProOF.com.language.Node;
import ProOF.com.runner.Runner;
import ProOF.utilities.uIO;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class FileInstance 
{

	/**
	 * Shared problem data that every loader writes into; null until setInstance is called.
	 */
	private InstanceProblem inst;

	public void setInstance(InstanceProblem instance)
	{
		inst = instance;
	}

	/**
	 * Order matters: loadConfig sets VERSION, which loadMap reads, and adjustPolygons needs
	 * the aji that loadMap computes.
	 */
	public void load() throws FileNotFoundException, IOException
	{
		loadConfig();
		inst.plot.adjustRange1();
		loadMap();

		inst.plot.adjustRange2();

		if(inst.VERSION==1)
		{
			adjustPolygons();
		}

		inst.plot.plot("Plot 2D",null);
	}

	/**
	 * Each value sits below a label line that a bare nextLine skips. Sigma values are squared, so
	 * the fields end up holding variances: 0.5 is stored as 0.25.
	 */
	private void loadConfig() throws FileNotFoundException
	{
		Scanner in = new Scanner(inst.FILE_CONFIG);
		in.nextLine();
		inst.SigmaI = Double.parseDouble(in.nextLine());
		inst.SigmaI = inst.SigmaI*inst.SigmaI;

		in.nextLine();
		inst.SigmaZ = Double.parseDouble(in.nextLine());
		inst.SigmaZ = inst.SigmaZ*inst.SigmaZ;

		in.nextLine();
		inst.SigmaU = Double.parseDouble(in.nextLine());
		inst.SigmaU = inst.SigmaU*inst.SigmaU;

		in.nextLine();
		for(int i=0;i<6;i++)
		{
			for(int j=0;j<6;j++)
			{
				inst.A[i][j] = Double.parseDouble(in.next());
			}
			// next() stops inside the row, so this nextLine consumes the rest of it and the
			// following nextLine lands on the next label.
			in.nextLine();
		}

		in.nextLine();
		for(int i=0;i<6;i++)
		{
			for(int j=0;j<3;j++)
			{
				inst.B[i][j] = Double.parseDouble(in.next());
			}
			in.nextLine();
		}

		in.nextLine();
		inst.DT = Integer.parseInt(in.nextLine());

		in.nextLine();
		for(int i=0;i<6;i++)
		{
			inst.X0[i] = Double.parseDouble(in.next());
		}
		in.nextLine();

		in.nextLine();
		for(int i=0;i<3;i++)
		{
			inst.Xgoal[i] = Double.parseDouble(in.next());
		}
		in.nextLine();

		in.nextLine();
		inst.V_MIN = Double.parseDouble(in.nextLine());

		in.nextLine();
		inst.V_MAX = Double.parseDouble(in.nextLine());

		in.nextLine();
		inst.A_MIN = Double.parseDouble(in.nextLine());

		in.nextLine();
		inst.A_MAX = Double.parseDouble(in.nextLine());

		in.nextLine();
		inst.T = Integer.parseInt(in.nextLine());
		// Turns a total time into a step count by integer division: 100 with DT 5 gives 20 steps,
		// while 100 with DT 30 gives 3. A DT of 0 throws ArithmeticException.
		inst.T = inst.T/inst.DT;

		in.nextLine();
		inst.WIDTH = Integer.parseInt(in.next());
		inst.HEIGTH = Integer.parseInt(in.next());

		// The first call ends the width/height line and the second skips the DELTA label.
		in.nextLine();
		in.nextLine();
		inst.DELTA = Double.parseDouble(in.nextLine());

		in.nextLine();
		inst.ONLINE = Boolean.parseBoolean(in.nextLine());

		in.nextLine();
		inst.VERSION = Integer.parseInt(in.nextLine());

		in.nextLine();
		inst.NUMBER_STATE_INTERMEDIATE = Integer.parseInt(in.nextLine());

		// Each intermediate row has four numbers; AUVFullV2 truncates the fourth to an int and
		// uses it as the step index to fix.
		inst.Xinter = new double[inst.NUMBER_STATE_INTERMEDIATE][4];
		for(int i=0;i<inst.NUMBER_STATE_INTERMEDIATE;i++)
		{
			in.nextLine();
			for(int j=0;j<4;j++)
			{
				inst.Xinter[i][j] = Double.parseDouble(in.next());
			}
			in.nextLine();
		}

		in.close();
	}

	/**
	 * Map format is a label, the obstacle count J, then for each obstacle a label, a level, a line
	 * of x values and a line of y values. L is 1, so only layer 0 is filled. polyV1 gets its own
	 * Point2D objects so that moving them leaves poly untouched.
	 */
	private void loadMap() throws FileNotFoundException
	{
		Scanner sc = new Scanner(inst.FILE_MAP);
		inst.L = 1;
		inst.poly = new Point2D[inst.L][][];//obstacles
		if(inst.VERSION==1) inst.polyV1 = new Point2D[inst.L][][];//obstacles
		inst.aji = new double[inst.L][][][];
		inst.bji = new double[inst.L][][];
		sc.nextLine();
		int l=0;
		inst.J = Integer.parseInt(sc.nextLine());
		inst.poly[l] = new Point2D[inst.J][];//obstacles
		if(inst.VERSION==1) inst.polyV1[l] = new Point2D[inst.J][];//obstacles
		inst.aji[l] = new double[inst.J][][];
		inst.bji[l] = new double[inst.J][];
		inst.nivel = new double[inst.J];
		for(int j=0;j<inst.J;j++)
		{
			sc.nextLine();
			inst.nivel[j] = Double.parseDouble(sc.nextLine());
			double x[] = uIO.toVectorDouble(sc.nextLine());
			double y[] = uIO.toVectorDouble(sc.nextLine());
			inst.poly[l][j] = new Point2D[x.length];
			if(inst.VERSION==1) inst.polyV1[l][j] = new Point2D[x.length];
			for(int i=0;i<x.length;i++)
			{
				inst.poly[l][j][i] = new Point2D.Double(x[i],y[i]);
				if(inst.VERSION==1) inst.polyV1[l][j][i] = new Point2D.Double(x[i],y[i]);
				// Grows the plot range so that it covers every vertex.
				inst.plot.adjustRange3(x[i],y[i]);
			}
		}
		sc.close();
		calibrateAandB();
	}

	/**
	 * Moves each polyV1 vertex k by d times the normal of the edge starting at k plus d times the
	 * normal of the edge ending at k. This needs aji already filled by loadMap.
	 */
	private void adjustPolygons()
	{
		for(int j=0;j<inst.J;j++)
		{
			double d = 0.8;
			double newPosX[] = new double[inst.poly[0][j].length];
			double newPosY[] = new double[inst.poly[0][j].length];
			for(int k=0;k<inst.poly[0][j].length;k++)
			{
				newPosX[k] = inst.poly[0][j][k].getX()+inst.aji[0][j][k][0]*d;
				newPosY[k] = inst.poly[0][j][k].getY()+inst.aji[0][j][k][1]*d;
			}
			for(int k=0;k<inst.poly[0][j].length;k++)
			{
				// Adding the length before the modulo keeps the index non-negative, so k = 0 wraps
				// to the last edge.
				int i = (k-1+inst.poly[0][j].length)%inst.poly[0][j].length;
				newPosX[k]+=inst.aji[0][j][i][0]*d;
				newPosY[k]+=inst.aji[0][j][i][1]*d;

				inst.polyV1[0][j][k].setLocation(newPosX[k], newPosY[k]);
			}
		}

		calibrateAandB();
	}

	/**
	 * For the edge from vertex i to vertex i+1 (the last vertex wraps to 0), the normal is (-dy,
	 * dx) scaled to unit length, and b = a·p1 puts the edge on the line a·p = b. Example: edge
	 * (0,0)→(2,0) gives a = (0,1) and b = 0. Two equal consecutive vertices make norm 0 and yield
	 * NaN.
	 */
	public void calibrateAandB()
	{
		for(int j=0;j<inst.J;j++)
		{
			inst.aji[0][j] = new double[inst.poly[0][j].length][2];
			inst.bji[0][j] = new double[inst.poly[0][j].length];
			for(int i=0;i<inst.poly[0][j].length;i++)
			{
				int k = (i+1)%inst.poly[0][j].length;

				double x1 = inst.poly[0][j][i].getX();
				double y1 = inst.poly[0][j][i].getY();
				double x2 = inst.poly[0][j][k].getX();
				double y2 = inst.poly[0][j][k].getY();

				inst.aji[0][j][i][0] = -(y2-y1);
				inst.aji[0][j][i][1] = x2-x1;

				double norm = Math.sqrt(inst.aji[0][j][i][0]*inst.aji[0][j][i][0]+inst.aji[0][j][i][1]*inst.aji[0][j][i][1]);			
				inst.aji[0][j][i][0]/=norm;
				inst.aji[0][j][i][1]/=norm;


				inst.bji[0][j][i] = inst.aji[0][j][i][0]*x1+inst.aji[0][j][i][1]*y1;
			}
		}
	}

	public void save()
	{
		save("",false,"");
	}
	public void save(String nameRand)
	{
		save("",true,nameRand);
	}

	/**
	 * When LOCAL is set, the file goes to the working directory, named from rand or from
	 * NUMBER_OF_EXECUTION. Otherwise it goes to a fixed results directory, named from name, the
	 * config file name and the job name. A write failure shows a dialog and ends the process.
	 */
	public void save(String name,boolean nameRandom,String rand)
	{
		BufferedImage img = new BufferedImage(inst.WIDTH,inst.HEIGTH,BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = img.getGraphics();
		try
		{
			inst.plot.paintCartesian(g);
			String nameFile;
			if(Runner.LOCAL)
			{
				if(nameRandom)
					nameFile = "./sol_"+rand+".png";
				else
					nameFile  = "./sol_"+inst.NUMBER_OF_EXECUTION+".png";
				ImageIO.write(img, "png",new File(nameFile));
			}
			else
			{
				nameFile = "/media/someuser/Workspace/Trabalho/USP/Repositorio/results/sol_"+name+inst.FILE_CONFIG.getName()+"_"+Node.job.getName()+".png";
				ImageIO.write(img,"png",new File(nameFile));
			}
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(inst.plot.getFrame(), ex.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
	}




}
