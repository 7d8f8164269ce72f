/*
 * Builds a mixed-integer CPLEX model for a three-dimensional vehicle path over T steps, using
 * positions Xt, per-step moves Ut, and binaries for motion type, intermediate targets and obstacle
 * sides. services() binds inst, and model() then creates every variable array that the incumbent
 * callback from start() and results() read later. The objective trades horizontal step size rt and
 * absolute vertical moves against a bonus for reached intermediate states. A single budget DELTA
 * caps the summed risk variables Hjt and Ojt. results() prints a per-step table, plots the path
 * and saves a solution file.
 */
package ProOF.apl.jeezzz.auv.v05;

import ProOF.apl.jeezzz.auv.util.ConfigSimulation;
import ProOF.apl.jeezzz.auv.v02.InstanceProblem;
import ProOF.com.Linker.LinkerNodes;
import ProOF.com.Linker.LinkerResults;
import ProOF.cplex.CplexFull;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

public class AUVFullV5_modelo13 extends CplexFull {

	/**
	 * Starts as the shared InstanceProblem singleton and is replaced by whatever link.add returns
	 * in services().
	 */
	private InstanceProblem inst = InstanceProblem.instance;

	/**
	 * Passed to each RiskAllocation call as its count argument.
	 */
	private static final int    N           = 12;
	/**
	 * Number of directions, 2π/32 apart, used to bound the horizontal move norm by rt.
	 */
	private static final int    SIZE_POLYGON = 32;
	/**
	 * Makes an obstacle-side row loose when its Zjti binary is 0; it must exceed any reachable
	 * value of the row's left side.
	 */
	private static final int    BIG_M       = 10000;

	private IloNumVar[][] Xt, Ut, Hjt, Yjt, Ojt;
	private IloIntVar[][][] Zjti;
	private IloNumVar[][][][] Ajtil;

	private IloNumVar[] rt;

	private IloIntVar [] wt, St, Et, Gt;

	public AUVFullV5_modelo13() throws IloException { }

	public void services(LinkerNodes link) throws Exception {
		super.services(link);
		inst = link.add(inst);
	}

	public String name() { return "AUVv5"; }

	public void start() throws Exception {
		super.start();

		if (ConfigSimulation.PLOT) {
			// Only with plotting on: each new incumbent found during the solve is plotted with the
			// total risk at each step, summed exactly as the budget row at 243 sums it.
			cpx.use(new IloCplex.IncumbentCallback() {
				protected void main() throws IloException {
					double[][] vetXt = new double[inst.T + 1][3];
					for (int t = 0; t < inst.T + 1; t++)
						for (int j = 0; j < 3; j++) {
							vetXt[t][j] = getValue(Xt[t][j]);
						}
					double vetDt[] = new double[inst.T + 1];
					for (int t = 0; t < inst.T + 1; t++) {
						for (int j = 0; j < inst.J; j++)
							vetDt[t] += getValue(Hjt[j][t]);
						for (int j = 0; j < inst.J; j++)
							vetDt[t] += getValue(Ojt[j][t]);
					}
					inst.plot.plot(vetXt, vetDt);
				}
			});
		}
	}

	public void model() throws Exception {

		//Var
		Xt = cpx.numVarArray(inst.T + 1, 3, Integer.MIN_VALUE, Integer.MAX_VALUE, "Xt");
		Ut = cpx.numVarArray(inst.T, 3, Integer.MIN_VALUE, Integer.MAX_VALUE, "Ut");
		wt = cpx.boolVarArray(inst.T + 1, "wt");
		St = cpx.boolVarArray(inst.T, "St");
		Et = cpx.boolVarArray(inst.T, "Et");
		Gt = cpx.boolVarArray(inst.T, "Gt");
		rt = cpx.numVarArray(inst.T, Integer.MIN_VALUE, Integer.MAX_VALUE, "rt");
		Hjt = cpx.numVarArray(inst.J, inst.T + 1 ,0.0, inst.DELTA, "Hjt");
		Yjt = cpx.numVarArray(inst.J, inst.T + 1, 0.0, 1.0, "Y");
		Ojt = cpx.numVarArray(inst.J, inst.T + 1 ,0.0, inst.DELTA, "Ojt");
		Zjti = new IloIntVar[inst.J][inst.T+1][];
		for (int j=0; j<inst.J; j++)
			for (int t=0; t<inst.T+1; t++)
				Zjti[j][t] = cpx.boolVarArray(inst.poly[0][j].length,"Zjti");
		Ajtil= new IloNumVar[inst.J][inst.T+1][][];
		for (int j=0; j<inst.J; j++)
			for (int t=0; t<inst.T+1; t++)
				Ajtil[j][t] = cpx.numVarArray(inst.poly[0][j].length,inst.poly[0][j].length,0.0, Integer.MAX_VALUE,"Ajtil");

		//constraints
		for (int j=0; j<3; j++) {
			// Setting equal lower and upper bounds fixes the start state to X0.
			Xt[0][j].setLB(inst.X0[j]);
			Xt[0][j].setUB(inst.X0[j]);
		}

		//obj
		IloNumVar[] minUt = cpx.numVarArray(inst.T, Integer.MIN_VALUE, Integer.MAX_VALUE, "minUt");
		IloNumExpr obj = null;
		for (int t=0; t<inst.T; t++) {
			obj = cpx.Sum(obj, rt[t]);
			// minUt enters the objective so that minimization pulls it down to |Ut[t][2]|, given
			// the two rows at 106.
			obj = cpx.Sum(obj, minUt[t]);
		}
		for (int i=0; i< inst.NUMBER_STATE_INTERMEDIATE; i++)
			obj = cpx.Sum(obj, cpx.prod(-100, wt[(int)(inst.Xinter[i][3]+0.5)]));
		cpx.addMinimize(obj);

		//abs ut
		for (int t=0; t<inst.T; t++) {
			// Together with the next row, this gives minUt[t] ≥ |Ut[t][2]|.
			cpx.addGe(minUt[t], Ut[t][2]);
			cpx.addGe(minUt[t], cpx.prod(-1, Ut[t][2]));

		}

		//dynamics
		for (int t=0; t<inst.T; t++)
			for (int i=0; i<3; i++) {
				IloNumExpr sumUt = cpx.sum(cpx.prod(1, Xt[t+1][i]), cpx.prod(-1, Xt[t][i]));
				// Xt[t+1] = Xt[t] + Ut[t], so bounding Ut at 121 limits each step to ±DELTA_Z_MAX
				// per axis.
				cpx.addEq(sumUt, Ut[t][i]);
			}

		//Reg CONSTRAINT
		for (int t=0; t<inst.T; t++)
			for (int i=0; i<3; i++) {
				Ut[t][i].setLB(-inst.DELTA_Z_MAX);
				Ut[t][i].setUB(inst.DELTA_Z_MAX);
			}

		//R CONSTRAINT
		for (int n=0; n<SIZE_POLYGON; n++)
			for (int t=0; t<inst.T; t++) {
				// For n = 8 the angle is π/2, so the row reads Ut[t][1] ≤ rt[t]. Over all 32
				// directions, the smallest feasible rt is within a factor cos(π/32) ≈ 0.995 of the
				// horizontal norm.
				double cos = Math.cos(2.0*Math.PI*n/SIZE_POLYGON);
				double sin = Math.sin(2.0*Math.PI*n/SIZE_POLYGON);
				IloNumExpr exp = cpx.sum(cpx.prod(cos, Ut[t][0]), cpx.prod(sin,Ut[t][1]), cpx.prod(-1, rt[t]));
				cpx.addLe(exp, 0);
			}

		//ithem S
		double angle = 26;
		for (int t=0; t<inst.T; t++) {
			IloNumExpr exp = cpx.sum(Ut[t][2], cpx.prod(Math.tan(angle*Math.PI/180), rt[t]));
			cpx.addIF_Y_Them_Eq("St", St[t], exp);
		}

		//ithem E
		for (int t=0; t<inst.T; t++) {
			IloNumExpr exp = cpx.sum(Ut[t][2], cpx.prod(-Math.tan(angle*Math.PI/180), rt[t]));
			cpx.addIF_Y_Them_Eq("Et", Et[t], exp);
		}

		//ithem G
		for (int t=0; t<inst.T; t++) {
			// This uses the change in depth, which equals Ut[t][2] by the dynamics rows.
			cpx.addIF_Y_Them_Eq("Gt", Gt[t], cpx.sum(Xt[t+1][2], cpx.prod(-1, Xt[t][2])));
		}

		//XOR ITHEM
		for (int t=0; t<inst.T; t++) {
			IloNumExpr sum = cpx.Sum(St[t], cpx.Sum(Et[t], Gt[t]));
			// Exactly one of St, Et and Gt is 1 at each step.
			cpx.addEq(sum, 1);
		}

		//ithem NOT WT
		for (int t=0; t<inst.T + 1; t++) {
			IloNumExpr exp = cpx.sum(-inst.X0[2], Xt[t][2]);
			// The negated wt[t] is linked to Xt[t][2] − X0[2], meaning the depth at step t
			// compared with the start depth.
			cpx.addIF_Y_Them_Eq("~Wt", cpx.Not("~wt", wt[t]), exp);
		}

		//WT(t) <= WT(t-1)
		for (int t=1; t<inst.T + 1; t++) {
			IloNumExpr exp = cpx.Sum(wt[t], cpx.prod(-1, wt[t-1]));
			// wt[t] ≤ wt[t−1], so wt can switch from 1 to 0 only once and never back.
			cpx.addLe(exp, 0);
		}

		//try reach intermidiate
		for (int p=0; p<inst.NUMBER_STATE_INTERMEDIATE; p++) {
			IloNumExpr []exp = new IloNumExpr[3];
			for (int i=0; i<3; i++)
				exp[i] = cpx.sum(-inst.Xinter[p][i], Xt[(int)(inst.Xinter[p][3]+0.5)][i]);
			// Each target p is tied to wt at its rounded time, with one offset expression per
			// axis.
			cpx.addIF_Y_Them_Eq("wt", wt[(int)(inst.Xinter[p][3]+0.5)], exp);
		}

		for (int j=0; j<inst.J; j++) {
			for (int t=0; t<inst.T+1; t++) {
				IloNumExpr []vet = new IloNumExpr[inst.poly[0][j].length];
				for (int i=0; i<vet.length; i++) {
					vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][0], Xt[t][0]);
					vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][1], Xt[t][1]);
					// vet[i] is aji·(x, y) − bji for edge i of obstacle j, evaluated at step t.
					vet[i] = cpx.sum(vet[i],-inst.bji[0][j][i]);
				}
				cpx.addIF_Le_Them_Y("Y",Yjt[j][t], vet);
			}
		}

		for (int j=0; j<inst.J; j++) {
			for (int t=0; t<inst.T+1; t++) {
				// The spread passed here is √2·SigmaI(t), and the returned expression c is
				// subtracted as a margin from the depth difference Xt[t][2] − hj[j].
				IloNumExpr c = cpx.RiskAllocation(Hjt[j][t], Math.sqrt(2)*inst.SigmaI(t), inst.DELTA, N, "RiskAllocH");
				IloNumExpr exp = cpx.sum(Xt[t][2], -inst.hj[j]);
				exp = cpx.sum(exp,cpx.prod(-1,c));
				// This row is guarded only when both Yjt and wt are 1.
				IloNumVar YjtAndWt = cpx.And(Yjt[j][t], wt[t]);
				cpx.addIF_Y_Them_Ge("Y",YjtAndWt, exp);
			}
		}

		for (int t=0; t<inst.T+1; t++)
			for (int j=0; j<inst.J; j++)
				for (int i=0; i<Zjti[j][t].length; i++) {
					// For example, with aji = (1, 0) the factor is √2, so the spread is
					// √2·SigmaO(t).
					double uncertainty = Math.sqrt(2*(Math.pow(inst.aji[0][j][i][0],2) + Math.pow(inst.aji[0][j][i][1],2)))*inst.SigmaO(t);
					IloNumExpr c = cpx.RiskAllocation(Ojt[j][t], uncertainty, inst.DELTA, N, "RiskAllocO");
					IloNumExpr exp = null;
					for (int k=0; k<2; k++)
						exp = cpx.SumProd(exp, -inst.aji[0][j][i][k],Xt[t][k]);
					exp = cpx.sum(exp,inst.bji[0][j][i]);
					exp = cpx.sum(exp,c);
					exp = cpx.SumProd(exp,BIG_M,Zjti[j][t][i]);
					// When Z = 1, the row reduces to aji·(x, y) ≥ bji + c, so the vehicle must
					// keep to that edge's side with margin c. When Z = 0, it only requires the
					// left side to be at most BIG_M.
					cpx.addLe(exp, BIG_M);

				}

		for (int j=0; j<inst.J; j++)
			for (int t=0; t<inst.T+1; t++)
				for (int i=0; i<Zjti[j][t].length; i++)
					for (int l=0; l<Zjti[j][t].length; l++)
						if (t>0 && i!=l) {
							// With d_i = Z[t][i] − Z[t−1][i], the four sign combinations give
							// Ajtil ≥ |d_i| + |d_l| − 1. This forces Ajtil to 1 when both edges i
							// and l flip between t−1 and t.
							IloNumExpr exp = cpx.sum(cpx.prod(1, Zjti[j][t][i]), cpx.prod(-1, Zjti[j][t-1][i]), cpx.prod(1, Zjti[j][t][l]), cpx.prod(-1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);
							exp = cpx.sum(cpx.prod(1, Zjti[j][t][i]), cpx.prod(-1, Zjti[j][t-1][i]), cpx.prod(-1, Zjti[j][t][l]), cpx.prod(1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);
							exp = cpx.sum(cpx.prod(-1, Zjti[j][t][i]), cpx.prod(1, Zjti[j][t-1][i]), cpx.prod(1, Zjti[j][t][l]), cpx.prod(-1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);
							exp = cpx.sum(cpx.prod(-1, Zjti[j][t][i]), cpx.prod(1, Zjti[j][t-1][i]), cpx.prod(-1, Zjti[j][t][l]), cpx.prod(1, Zjti[j][t-1][l]),cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp, 1);
						}

		for (int j=0; j<inst.J; j++)
			for (int t=0; t<inst.T+1; t++) {
				// When Yjt is 0 and wt is 1, the sum of Zjti minus all Ajtil must be at least 1.
				// Otherwise it must only be non-negative.
				IloNumVar NotYjtAndWt = cpx.And(cpx.Not("Yjt",Yjt[j][t]), wt[t]);
				IloNumExpr sum = cpx.prod(-1.0, NotYjtAndWt);
				for (int i=0; i<Zjti[j][t].length; i++)
					sum = cpx.SumProd(sum, 1.0, Zjti[j][t][i]);
				for (int i=0; i<Zjti[j][t].length; i++)
					for (int l=0; l<Zjti[j][t].length; l++)
						sum = cpx.SumProd(sum, -1.0, Ajtil[j][t][i][l]);
				cpx.addGe(sum,0.0);
			}


		IloNumExpr sumExp = null;
		for (int t=0; t<inst.T+1; t++) {
			for (int j=0; j<inst.J; j++)
				sumExp = cpx.SumProd(sumExp, 1.0, Hjt[j][t]);
			for (int j=0; j<inst.J; j++)
				sumExp = cpx.SumProd(sumExp, 1.0, Ojt[j][t]);
		}
		// All Hjt and Ojt over every step and obstacle share one budget DELTA.
		cpx.addLe(sumExp,inst.DELTA);


		// The built model is written to AUVmodel.lp in the working directory before solving.
		cpx.exportModel("./AUVmodel.lp");
	}

	public void results(LinkerResults link) throws Exception {
		super.results(link);

		// These values are read after the solve, so a solution must exist or the reads fail.
		double[][] vetXt = cpx.getValues(Xt);
		double[][] vetUt = cpx.getValues(Ut);
		double[][] vetYjt = cpx.getValues(Yjt);
		double[] vetRt = cpx.getValues(rt);
		double[] vetWt = cpx.getValues(wt);
		double[] vetSt = cpx.getValues(St);
		double[] vetEt = cpx.getValues(Et);
		double[] vetGt = cpx.getValues(Gt);

		double[] vetDHt = new double[inst.T + 1];
		double[] vetDOt = new double[inst.T + 1];
		// risco_total sums the same terms as the risk-budget row, to be checked against DELTA.
		double risco_total = 0;
		for (int t = 0; t < inst.T + 1; t++) {
			for (int j = 0; j < inst.J; j++)
				vetDHt[t] += cpx.getValue(Hjt[j][t]);
			risco_total = risco_total + vetDHt[t];
			for (int j = 0; j < inst.J; j++)
				vetDOt[t] += cpx.getValue(Ojt[j][t]);
			risco_total = risco_total + vetDOt[t];
		}

		System.out.printf("Risco total = %g\nDelta = %g\n",risco_total, inst.DELTA);
		for (int t = 0; t < inst.T + 1; t++) {
			// Each row shows step, obstacle risk totals, Yjt per obstacle, position and wt. Steps
			// before T also show rt, Ut and the St/Et/Gt choice, since those arrays have only T
			// entries.
			System.out.printf("[%2d][%10.8f %10.8f][", t, vetDHt[t], vetDOt[t]);
			for (int j = 0; j < inst.J; j++)
				System.out.printf("%2.0f ", vetYjt[j][t]);
			System.out.print("][");
			for (int j = 0; j < 3; j++)
				System.out.printf("%8.2f ", vetXt[t][j]);
			System.out.print("][");
			System.out.printf("%8.2f ", vetWt[t]);
			if (t < inst.T) {
				System.out.print("][");
				System.out.printf("%8.2f ", vetRt[t]);
				System.out.print("][");
				for (int j = 0; j < 3; j++)
					System.out.printf("%8.2f ", vetUt[t][j]);
				System.out.print("][");
				System.out.printf("%8.2f ", vetSt[t]);
				System.out.printf("%8.2f ", vetEt[t]);
				System.out.printf("%8.2f ", vetGt[t]);
			}
			System.out.print("]\n");
		}

		inst.plot.plot(vetXt);
		// The saved file name is "sol_" followed by the map file's name.
		inst.file.save("sol_"+inst.FILE_MAP.getName());
	}

}
