/*
 * Builds and solves a CPLEX mixed-integer model of a trajectory of T steps through the obstacles
 * that InstanceProblem loaded, and reports and plots the result. model creates the state, step,
 * risk and binary variables, pins the start, goal and intermediate states, and links the steps to
 * the state differences. It then adds per-edge obstacle constraints whose risk terms share one
 * total budget, DELTA. start optionally installs an incumbent callback that redraws partial
 * solutions. results reads the solved values, prints a per-step table, plots, and saves an image
 * through FileInstance.
 */
package ProOF.apl.jeezzz.auv.v02;

import ProOF.apl.jeezzz.auv.util.ConfigSimulation;
import ProOF.com.Linker.LinkerNodes;
import ProOF.com.Linker.LinkerResults;
import ProOF.cplex.CplexFull;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

public class AUVFullV2 extends CplexFull
{

	/**
	 * Starts as the static shared instance; services replaces it with whatever the linker returns.
	 */
	private InstanceProblem inst = InstanceProblem.instance;

	private static final int N = 12;
	/**
	 * Number of directions used to approximate the length of each horizontal step with a polygon.
	 */
	private static final int SIZE_POLYGON = 32;
	private IloNumVar Xt[][];
	private IloNumVar Ut[][];
	private IloNumVar Hjt[][];
	private IloNumVar Yjt[][];
	private IloNumVar Ojt[][];
	private IloIntVar Zjti[][][];
	private IloNumVar Ajtil[][][][];
	private IloNumVar rt[];

	public AUVFullV2() throws IloException 
	{
		super();
	}

	@Override
	public void services(LinkerNodes link) throws Exception 
	{
		super.services(link);
		inst = link.add(inst);
	}

	@Override
	public String name() 
	{
		return "AUVv2";
	}

	@Override
	public void start() throws Exception 
	{
		super.start();
		if(ConfigSimulation.PLOT)
		{			
			// On each new incumbent, reads the positions of all T+1 states and the per-step sum of
			// H and O risk, then redraws the plot.
			cpx.use(new IloCplex.IncumbentCallback() 
			{
				protected void main() throws IloException 
				{
					double vetXt[][] = new double[inst.T+1][3];
					for(int t=0;t<inst.T+1;t++)
					{
						for(int j=0;j<3;j++)
						{
							vetXt[t][j] = getValue(Xt[t][j]);
						}
					}
					double vetDt[] = new double[inst.T+1];
					for(int t=0;t<inst.T+1;t++)
					{
						for(int j=0;j<inst.J;j++)
							vetDt[t]+=getValue(Hjt[j][t]);
						for(int j=0;j<inst.J;j++)
							vetDt[t]+=getValue(Ojt[j][t]);
					}
					inst.plot.plot(vetXt,vetDt);
				}
			});
		}
	}

	@Override
	public void model() throws Exception 
	{
		// States are indexed 0..T, while steps Ut and rt are indexed 0..T-1.
		Xt = cpx.numVarArray(inst.T+1, 3, Integer.MIN_VALUE,Integer.MAX_VALUE,"Xt");
		rt = cpx.numVarArray(inst.T,Integer.MIN_VALUE,Integer.MAX_VALUE,"rt");
		Ut = cpx.numVarArray(inst.T, 3, Integer.MIN_VALUE,Integer.MAX_VALUE,"Ut");


		Hjt = cpx.numVarArray(inst.J, inst.T+1, 0, inst.DELTA,"Hjt");
		Yjt = cpx.numVarArray(inst.J, inst.T+1, 0, 1,"Y");
		Ojt = cpx.numVarArray(inst.J, inst.T+1, 0, inst.DELTA,"Ojt");
		Zjti = new IloIntVar[inst.J][inst.T+1][];
		for(int j=0;j<inst.J;j++)
		{
			for(int t=0;t<inst.T+1;t++)
			{
				Zjti[j][t] = cpx.boolVarArray(inst.poly[0][j].length, "Zjti");
			}
		}
		Ajtil = new IloNumVar[inst.J][inst.T+1][][];
		for(int j=0;j<inst.J;j++)
		{
			for(int t=0;t<inst.T+1;t++)
			{
				Ajtil[j][t] = cpx.numVarArray(inst.poly[0][j].length, inst.poly[0][j].length, 0, Integer.MAX_VALUE,"Ajtil");
			}
		}

		for(int t=0;t<inst.T+1;t++)
		{
			for(int j=3;j<3;j++)
			{
				Xt[t][j].setLB(inst.V_MIN);
				Xt[t][j].setUB(inst.V_MAX);
			}
		}

		// Setting equal lower and upper bounds fixes the first three entries of X0 as the start;
		// X0 holds six values but only these are used.
		for(int j=0;j<3;j++)
		{
			//FIXAR EM X0
			Xt[0][j].setLB(inst.X0[j]);
			Xt[0][j].setUB(inst.X0[j]);
		}

		for(int j=0;j<3;j++)
		{
			//FIXAR EM GOAL
			Xt[inst.T][j].setLB(inst.Xgoal[j]);
			Xt[inst.T][j].setUB(inst.Xgoal[j]);
		}

		// The fourth column is truncated to a step index, so 7.0 fixes Xt[7]; an index outside
		// 0..T throws ArrayIndexOutOfBoundsException.
		for(int j=0;j<inst.NUMBER_STATE_INTERMEDIATE;j++)
		{
			for(int i=0;i<3;i++)
			{
				Xt[(int)inst.Xinter[j][3]][i].setLB(inst.Xinter[j][i]);
				Xt[(int)inst.Xinter[j][3]][i].setUB(inst.Xinter[j][i]);
			}
		}

		IloNumExpr obj = null;
		for(int t=0;t<inst.T;t++)
		{
			obj = cpx.SumNumScalProd(obj, "sqr", SIZE_POLYGON,inst.DELTA_Z_MAX,Ut[t]);
			obj = cpx.sum(obj, rt[t]);
		}

		cpx.addMinimize(obj);


		for(int t=0;t<inst.T;t++)
		{
			for(int i=0;i<3;i++)
			{
				// Ties each step to the state change: Ut[t] = Xt[t+1] - Xt[t] for each coordinate.
				IloNumExpr sumUt = cpx.sum(cpx.prod(1.0, Xt[t+1][i]),cpx.prod(-1.0, Xt[t][i]));
				cpx.addEq(sumUt,Ut[t][i]);
			}
		}


		for(int t=0;t<inst.T;t++)
		{
			for(int i=0;i<3;i++)
			{
				Ut[t][i].setLB(-inst.DELTA_Z_MAX);
				Ut[t][i].setUB(inst.DELTA_Z_MAX);
			}
		}


		for (int n = 0; n < SIZE_POLYGON; n++) 
		{
			for(int t=0;t<inst.T;t++)
			{
				double cos=Math.cos(2 * Math.PI * n / SIZE_POLYGON);
				double sin=Math.sin(2 * Math.PI * n / SIZE_POLYGON);
				// For θ = 2πn/32, requires cos·Ux + sin·Uy ≤ rt, so rt bounds every projection of
				// the horizontal step. For U = (3,4), direction n = 5 gives a projection of about
				// 4.99, so rt ≥ 4.99, close to the length of 5.
				IloNumExpr exp = cpx.sum(cpx.prod(cos, Ut[t][0]),cpx.prod(sin, Ut[t][1]),cpx.prod(-1, rt[t]));
				cpx.addLe(exp, 0);
			}
		}

		double angle = 26;
		for(int t=0;t<inst.T;t++)
		{
			// Even t gives a negative factor and odd t a positive one, so the vertical step
			// alternates down and up in proportion to rt.
			double var = Math.pow(-1, t + 1) * Math.tan(angle * Math.PI / 180.0);
			IloNumExpr exp = cpx.prod(var,rt[t]);
			cpx.addEq(Ut[t][2],exp);
		}

		// Only odd steps, whose factor is positive, get the lower bound DELTA_Z_MIN.
		for(int t=1;t<inst.T;t+=2)
		{
			cpx.addGe(Ut[t][2],inst.DELTA_Z_MIN);
		}




		for(int j=0;j<inst.J;j++)
		{
			for(int t=0;t<inst.T+1;t++)
			{
				IloNumExpr vet[] = new IloNumExpr[inst.poly[0][j].length];
				for(int i=0;i<vet.length;i++)
				{
					// vet[i] is a·(x,y) - b for edge i of obstacle j at state t; it is handed to
					// the helper together with Yjt.
					vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][0], Xt[t][0]);
					vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][1], Xt[t][1]);	
					vet[i] = cpx.sum(vet[i], -inst.bji[0][j][i]);	 
				}
				cpx.addIF_Le_Them_Y("Y", Yjt[j][t], vet);
			}
		}



		for(int j=0;j<inst.J;j++)
		{
			for(int t=0;t<inst.T+1;t++)
			{
				IloNumExpr c = cpx.RiskAllocation(Hjt[j][t], Math.sqrt(2*inst.SigmaI),inst.DELTA,N, "RiskAllocH");
				IloNumExpr exp = cpx.sum(Xt[t][2],-inst.hj[j]);
				exp=cpx.sum(exp, cpx.prod(-1,c));
				cpx.addIF_Y_Them_Ge("Y", Yjt[j][t], exp);
			}
		}				

		for(int t=0;t<inst.T+1;t++)
		{
			for(int j=0;j<inst.J;j++)
			{
				for(int i=0;i<Zjti[j][t].length;i++)
				{
					// Because calibrateAandB makes each normal unit length, the square sum is 1
					// and this reduces to sqrt(2·SigmaO).
					double uncertainty = Math.sqrt(2*inst.SigmaO*(Math.pow(inst.aji[0][j][i][0], 2)+Math.pow(inst.aji[0][j][i][1],2)));
					IloNumExpr c = cpx.RiskAllocation(Ojt[j][t], uncertainty,inst.DELTA,N, "RiskAllocO");
					IloNumExpr exp = null;
					for(int k=0;k<2;k++)
					{
						exp = cpx.SumProd(exp, -inst.aji[0][j][i][k], Xt[t][k]);	 						
					}
					exp = cpx.sum(exp,inst.bji[0][j][i]);
					exp = cpx.sum(exp,c);
					int bigM = 10000;
					// With Z = 1 the constraint becomes a·(x,y) ≥ b + c, keeping the state on the
					// outer side of edge i. With Z = 0 the bigM term on the right relaxes it.
					exp = cpx.SumProd(exp,bigM,Zjti[j][t][i]);
					cpx.addLe(exp, bigM);
				}
			}
		}




		for(int j=0;j<inst.J;j++)
		{
			for(int t=0;t<inst.T+1;t++)
			{
				for(int i=0;i<Zjti[j][t].length;i++)
				{
					for(int l=0;l<Zjti[j][t].length;l++)
					{
						// Compares with step t-1, so t = 0 is skipped, as is pairing an edge with
						// itself.
						if(t > 0 && i != l)
						{
							// In each of these four sign patterns, the left side reaches 2 only
							// when edges i and l both change value between t-1 and t, which forces
							// Ajtil ≥ 1. With a single change the sum is at most 1.
							IloNumExpr exp = cpx.sum(cpx.prod(1, Zjti[j][t][i]),cpx.prod(-1, Zjti[j][t-1][i]),cpx.prod(1, Zjti[j][t][l]),cpx.prod(-1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);	

							exp = cpx.sum(cpx.prod(1, Zjti[j][t][i]),cpx.prod(-1, Zjti[j][t-1][i]),cpx.prod(-1, Zjti[j][t][l]),cpx.prod(1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);	

							exp = cpx.sum(cpx.prod(-1, Zjti[j][t][i]),cpx.prod(1, Zjti[j][t-1][i]),cpx.prod(1, Zjti[j][t][l]),cpx.prod(-1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);	

							exp = cpx.sum(cpx.prod(-1, Zjti[j][t][i]),cpx.prod(1, Zjti[j][t-1][i]),cpx.prod(-1, Zjti[j][t][l]),cpx.prod(1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);	
						}
					}
				}
			}
		}



		for(int j=0;j<inst.J;j++)
		{
			for(int t=0;t<inst.T+1;t++)
			{
				IloNumExpr sum = Yjt[j][t];
				for(int i=0;i<Zjti[j][t].length;i++)
				{
					sum = cpx.SumProd(sum,1,Zjti[j][t][i]);
				}
				for(int i=0;i<Zjti[j][t].length;i++)
				{
					for(int l=0;l<Zjti[j][t].length;l++)
					{
						sum = cpx.SumProd(sum,-1,Ajtil[j][t][i][l]);
					}
				}
				// Requires Yjt plus the active edges minus the Ajtil penalties to be at least 1
				// for every obstacle and state.
				cpx.addGe(sum, 1);
			}
		}




		//total allocated risk is bounded by DELTA
		IloNumExpr sumExp = null;
		for(int t=0;t<inst.T+1;t++)
		{

			for(int j=0;j<inst.J;j++)
			{
				sumExp = cpx.SumProd(sumExp, 1, Hjt[j][t]);
			}
			for(int j=0;j<inst.J;j++)
			{
				sumExp = cpx.SumProd(sumExp, 1, Ojt[j][t]);
			}
		}

		// Sums every H and O over all obstacles and states, so all per-constraint risks share the
		// single budget DELTA.
		cpx.addLe(sumExp, inst.DELTA);

		// Writes the model to the working directory each time model runs.
		cpx.exportModel("./AUVmodel.lp");


	}


	@Override
	public void results(LinkerResults link) throws Exception 
	{
		super.results(link);
		double vetXt[][] = cpx.getValues(Xt);
		double vetUt[][] = cpx.getValues(Ut);
		double vetYjt[][] = cpx.getValues(Yjt);
		double vetDHt[] = new double[inst.T+1];
		double vetDOt[] = new double[inst.T+1];
		double risco_total = 0;
		for(int t=0;t<inst.T+1;t++)
		{
			for(int j=0;j<inst.J;j++)
				vetDHt[t]+=cpx.getValue(Hjt[j][t]);
			risco_total+=vetDHt[t];
			for(int j=0;j<inst.J;j++)
				vetDOt[t]+=cpx.getValue(Ojt[j][t]);
			risco_total+=vetDOt[t];
		}
		System.out.printf("Risco total = %g\nDelta = %g\n",risco_total,inst.DELTA);
		for(int t=0;t<inst.T+1;t++)
		{
			System.out.printf("[%2d][%10.8f %10.8f][", t,vetDHt[t],vetDOt[t]);
			for(int j=0;j<inst.J;j++)
			{
				System.out.printf("%2.0f ", vetYjt[j][t]);
			}
			System.out.print("][");
			for(int j=0;j<3;j++)
			{
				System.out.printf("%8.2f ",vetXt[t][j]);
			}
			if(t<inst.T)
			{
				System.out.print("][");
				for(int j=0;j<3;j++)
				{
					System.out.printf("%8.2f ",vetUt[t][j]);
				}
			}
			System.out.print("]\n");
		}
		inst.plot.plot(vetXt);
		// save(String) takes the random-name branch, so locally a map file m.txt produces
		// ./sol_sol_m.txt.png.
		inst.file.save("sol_"+inst.FILE_MAP.getName());
	}	

}
