/*
 * Builds a mixed-integer path-planning model over inst.T steps in three dimensions, solves it
 * through the CPLEX wrapper inherited from CplexFull, and reports the result. services registers
 * the shared InstanceProblem. start can install a callback that plots each new incumbent, model
 * creates every variable and constraint, and results prints and plots the final solution. The
 * callback and results read the variable arrays that model fills, so model must run before either
 * one. The objective adds up horizontal step bounds, vertical step magnitudes and a time-weighted
 * penalty on when each intermediate waypoint is reached, and the total allocated risk is capped at
 * inst.DELTA.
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

public class AUVFullV10_modificadaV5 extends CplexFull {
	/**
	 * Starts as the static instance and is replaced in services by the object that link.add
	 * returns.
	 */
	private InstanceProblem inst = InstanceProblem.instance;

	/**
	 * Passed as the N argument to every RiskAllocation call, both the Hjt and the Ojt ones.
	 */
	private static final int N = 12;
	/**
	 * Number of directions in the polygon that bounds the horizontal step by rt; with 32 they are
	 * 11.25 degrees apart.
	 */
	private static final int SIZE_POLYGON = 32;
	/**
	 * With Zjti set to 1, the side constraint ends as exp + BIG_M <= BIG_M, so the side inequality
	 * is enforced; with 0 it is loosened by BIG_M.
	 */
	private static final int BIG_M = 10000;

	//Variables
	private IloNumVar[][] Xt; //State Vector [T+1][3]: x, y, z
	private IloNumVar[][] Ut; //Control Vector [T][3]: x, y, z
	private IloNumVar[][] Hjt; //Risk Static [j][T+1]
	private IloNumVar[][] Yjt; //Bin-Static [j][T+1]: relaxed
	private IloNumVar[][] Ojt; //Risk dynamic for all obstacles [j][T+1]
	private IloIntVar[][][] Zjti; //Bin-dynamic [j][T+1][i]: planes
	private IloNumVar[][][][] Ajtil; //Edge change [j][T+1][i][l]
	private IloNumVar[] rt; //Module R^2
	private IloNumVar[] wt; //Bin-State
	private IloIntVar[] St; //Bin - Region 2
	private IloIntVar[] Et; //Bin - Region 1
	private IloIntVar[] Gt; //Bin - Region 3
	private IloIntVar[][] Kti; //Vetor binario has value 1 in state i.

	public AUVFullV10_modificadaV5() throws IloException {
	}

	/**
	 *
	 * @param link Return services
	 */
	@Override
	public void services(LinkerNodes link) throws Exception {
		super.services(link);
		inst = link.add(inst);
	}

	/**
	 *
	 * @return Name
	 */
	@Override
	public String name() {
		return "AUVFullV10_modificadaV5";
	}


	@Override
	public void start() throws Exception {
		super.start();
		if(ConfigSimulation.PLOT) {
			// The callback body runs only when CPLEX reports an incumbent, and by then model has
			// filled Xt, Hjt and Ojt.
			cpx.use(new IloCplex.IncumbentCallback() {
				protected void main() throws IloException {
					double[][] vetXt=new double[inst.T+1][3];
					for(int t=0;t<inst.T+1;t++) {
						for(int j=0;j<3;j++) {
							vetXt[t][j]=getValue(Xt[t][j]);
						}
					}

					// vetDt[t] is the total risk at step t, the static shares plus the dynamic
					// shares over all obstacles.
					double[] vetDt=new double[inst.T+1];
					for(int t=0;t<inst.T+1;t++) {
						for(int j=0;j<inst.J;j++) {
							vetDt[t]+=getValue(Hjt[j][t]);
						}
						for(int j=0;j<inst.J;j++) {
							vetDt[t]+=getValue(Ojt[j][t]);
						}
					}
					inst.plot.plot(vetXt,vetDt);
				}
			});
		}
	}


	@Override
	public void model() throws Exception {
		Xt=cpx.numVarArray(inst.T+1, 3, Integer.MIN_VALUE, Integer.MAX_VALUE, "Xt");
		Ut=cpx.numVarArray(inst.T, 3, Integer.MIN_VALUE, Integer.MAX_VALUE, "Ut");
		wt=cpx.numVarArray(inst.T+1, 0, 1, "wt");

		St=cpx.boolVarArray(inst.T,"St");
		Et=cpx.boolVarArray(inst.T,"Et");
		Gt=cpx.boolVarArray(inst.T,"Gt");

		rt=cpx.numVarArray(inst.T, Integer.MIN_VALUE, Integer.MAX_VALUE, "rt");

		Hjt=cpx.numVarArray(inst.J, inst.T+1, 0, inst.DELTA, "Hjt");
		Yjt=cpx.numVarArray(inst.J, inst.T+1, 0, 1, "Y");
		Kti = cpx.boolVarArray(inst.T+1,inst.NUMBER_STATE_INTERMEDIATE,"Kti");

		Ojt=cpx.numVarArray(inst.J, inst.T+1, 0, inst.DELTA, "Ojt");
		// One binary per polygon side, per obstacle and per step; the side count comes only from
		// poly[0].
		Zjti= new IloIntVar[inst.J][inst.T+1][]; 
		for(int j=0;j<inst.J;j++) {
			for(int t=0;t<inst.T+1;t++) {
				Zjti[j][t]=cpx.boolVarArray(inst.poly[0][j].length, "Zjti");
			}
		}
		Ajtil= new IloNumVar[inst.J][inst.T+1][][]; 
		for(int j=0;j<inst.J;j++) {
			for(int t=0;t<inst.T+1;t++) {
				// One square matrix per obstacle and step, indexed by a pair of polygon sides.
				Ajtil[j][t]=cpx.numVarArray(inst.poly[0][j].length, inst.poly[0][j].length, 0, Integer.MAX_VALUE,"Ajtil");
			}
		}

		// Equal lower and upper bounds fix the start position at X0.
		for(int j=0;j<3;j++) {
			Xt[0][j].setLB(inst.X0[j]);
			Xt[0][j].setUB(inst.X0[j]);
		}

		/////////////////////////////////////////
		//MINIMIZE
		IloNumVar[] minUt= cpx.numVarArray(inst.T, Integer.MIN_VALUE, Integer.MAX_VALUE, "minUt");
		IloNumExpr obj=null;
		for(int t=0;t<inst.T;t++) {
			obj=cpx.SumProd(obj, 1, rt[t]);
			obj=cpx.Sum(obj, 1, minUt[t]);
		}

		// Waypoint i reached at step t costs (t+1)*100, for example 100 at t = 0 and 500 at t = 4,
		// which favours reaching it early.
		for(int i=0;i<inst.NUMBER_STATE_INTERMEDIATE;i++) {
			for(int t=0;t<inst.T+1;t++) {
				obj=cpx.SumProd(obj, (t+1)*100, Kti[t][i]);
			}
		}
		cpx.addMinimize(obj);

		/////////////////////////////////////////
		//minUt>= |Ut|
		for(int t=0;t<inst.T;t++) {
			cpx.addGe(minUt[t],Ut[t][2]);
			cpx.addGe(minUt[t],cpx.prod(-1, Ut[t][2]));
		}

		//Som(t,t+1)-Xt = Ut
		for(int t=0;t<inst.T;t++) {
			// Links the positions and controls: Xt[t+1] - Xt[t] = Ut[t] on each axis.
			for(int i=0;i<3;i++) {
				IloNumExpr sumUt=cpx.sum(cpx.prod(1,Xt[t+1][i]),
						cpx.prod(-1,Xt[t][i]));
				cpx.addEq(sumUt, Ut[t][i]);
			}
		}

		/////////////////////////////////////////
		//UT bounds
		for(int t=0;t<inst.T;t++) {
			for(int i=0;i<3;i++) {
				// All three components are bounded by DELTA_Z_MAX, the x and y ones included.
				Ut[t][i].setLB(-inst.DELTA_Z_MAX);
				Ut[t][i].setUB(inst.DELTA_Z_MAX);
			}
		}

		/////////////////////////////////////////
		//Velocity plane bounds
		for(int n=0; n<SIZE_POLYGON; n++) {			
			for(int t=0;t<inst.T;t++) {
				// For every direction n, cos*ux + sin*uy <= rt; for example n = 8 gives uy <= rt.
				// rt therefore bounds the horizontal step length from just above.
				double cos=Math.cos(2*Math.PI*n/SIZE_POLYGON);
				double sin=Math.sin(2*Math.PI*n/SIZE_POLYGON);
				IloNumExpr exp=cpx.sum(cpx.prod(cos, Ut[t][0]),
						cpx.prod(sin, Ut[t][1]),
						cpx.prod(-1, rt[t]));
				cpx.addLe(exp, 0);
			}
		}

		// Angle in degrees. The three expressions built below, uz + tan*rt, uz - tan*rt and the z
		// difference, are each passed with their binary St, Et or Gt to addIF_Y_Them_Eq.
		double angle=26;
		//Velocity Z limit
		for(int t=0;t<inst.T;t++) {
			IloNumExpr exp=cpx.sum(Ut[t][2], 
					cpx.prod(Math.tan(angle*Math.PI/180), rt[t]));
			cpx.addIF_Y_Them_Eq("St", St[t], exp);
		}

		for(int t=0;t<inst.T;t++) {
			IloNumExpr exp=cpx.sum(Ut[t][2], 
					cpx.prod(-Math.tan(angle*Math.PI/180), rt[t]));
			cpx.addIF_Y_Them_Eq("Et", Et[t], exp);
		}

		for(int t=0;t<inst.T;t++) {
			cpx.addIF_Y_Them_Eq("Gt", Gt[t], cpx.sum(Xt[t+1][2], cpx.prod(-1,Xt[t][2])));
		}

		//Somatório e dos Gts
		for(int t=0;t<inst.T;t++) {
			// Exactly one of St, Et and Gt is 1 at each step.
			IloNumExpr sum=cpx.Sum(St[t], cpx.Sum(Et[t],Gt[t]));
			cpx.addEq(sum, 1);
		}

		/////////////////////////////////////////
		//Status bina wt
		for(int t=0;t<inst.T+1;t++) {
			// Because the last waypoint is reached exactly once, wt[t] is 1 up to and including
			// that step and 0 after it; for T = 4 with arrival at s = 2, wt is 1,1,1,0,0.
			IloNumExpr exp=null;
			for(int s=t;s<inst.T+1;s++) {
				exp=cpx.Sum(exp, Kti[s][inst.NUMBER_STATE_INTERMEDIATE-1]);
			}
			cpx.addEq(wt[t], exp);
		}

		//Posições em que o AV está nos estados intermediários
		for(int t=0;t<inst.T+1;t++) {
			for(int i=0;i<inst.NUMBER_STATE_INTERMEDIATE;i++) {
				for(int j=0;j<3;j++) {
					// Each coordinate difference Xt[t][j] - Xinter[i][j] is tied to Kti[t][i].
					IloNumExpr exp=cpx.sum(-inst.Xinter[i][j],Xt[t][j]);
					cpx.addIF_Y_Them_Eq("Kti",Kti[t][i], exp);					
				}
			}
		}

		//Soma(t)Kti = 1
		for(int i=0;i<inst.NUMBER_STATE_INTERMEDIATE;i++) {
			IloNumExpr exp=null;
			for(int t=0;t<inst.T+1;t++) {
				exp=cpx.Sum(exp, Kti[t][i]);
			}
			cpx.addEq(exp,1);
		}

		/////////////////////////////////////////
		//Conjunto de inequações poligonais para o eixo XY
		for(int j=0;j<inst.J;j++) {
			for(int t=0;t<inst.T+1;t++) {
				// vet[i] = a0*x + a1*y - b for each side i of obstacle j, passed as a whole to
				// addIF_Le_Them_Y with Yjt[j][t].
				IloNumExpr vet[]= new IloNumExpr[inst.poly[0][j].length];
				for(int i=0;i<vet.length;i++) {
					vet[i]= cpx.SumProd(vet[i],inst.aji[0][j][i][0], Xt[t][0]);
					vet[i]= cpx.SumProd(vet[i],inst.aji[0][j][i][1], Xt[t][1]);
					vet[i]= cpx.sum(vet[i],-inst.bji[0][j][i]);
				}
				//Ambiguidade do modelo. Integridade? Verificar no caso de empate.
				cpx.addIF_Le_Them_Y("Y", Yjt[j][t], vet);
			}
		}

		/////////////////////////////////////////
		//Riscos permitidos para cada obstáculo para o eixo Z - j
		for(int j=0;j<inst.J;j++) {
			for(int t=0;t<inst.T+1;t++) {
				// The static risk term uses sqrt(2)*SigmaI(t). The altitude expression z - hj - c
				// is constrained under And(Yjt, wt).
				IloNumExpr c=cpx.RiskAllocation(Hjt[j][t],Math.sqrt(2)*inst.SigmaI(t),inst.DELTA,N,
						"RiskAllocH");
				IloNumExpr exp=cpx.sum(Xt[t][2], -inst.hj[j]);
				exp=cpx.sum(exp, cpx.prod(-1,c));
				IloNumVar YjtAndWt=cpx.And(Yjt[j][t],wt[t]);
				cpx.addIF_Y_Them_Ge("Y", YjtAndWt,exp);
			}
		}

		/////////////////////////////////////////
		//Riscos permitidos para cada obstáculo para o eixo XY - j
		for(int t=0;t<inst.T+1;t++) {
			for(int j=0;j<inst.J;j++) {
				for(int i=0;i<Zjti[j][t].length;i++) {
					// Scales SigmaO(t) by the side normal; for a = (3,4) this gives
					// sqrt(50)*SigmaO(t).
					double uncertainty=Math.sqrt(2*(Math.pow(inst.aji[0][j][i][0],2)+
							Math.pow(inst.aji[0][j][i][1],2)))*inst.SigmaO(t);
					IloNumExpr c=cpx.RiskAllocation(Ojt[j][t],uncertainty,inst.DELTA,N,
							"RiskAllocO");

					IloNumExpr exp=null;
					for(int k=0;k<2;k++) {
						exp=cpx.SumProd(exp,-inst.aji[0][j][i][k], Xt[t][k]);
					}
					exp=cpx.sum(exp, inst.bji[0][j][i]);
					exp=cpx.sum(exp, c);
					exp=cpx.SumProd(exp,BIG_M, Zjti[j][t][i]);
					// With Zjti = 1, this reduces to a·x >= b + c, which keeps the point on the
					// outer side of side i with risk margin c.
					cpx.addLe(exp,BIG_M);
				}
			}
		}

		for(int j=0;j<inst.J;j++) {
			for(int t=0;t<inst.T+1;t++) {
				//Troca de aresta
				for(int i=0;i<Zjti[j][t].length;i++) {
					for(int l=0;l<Zjti[j][t].length;l++) {
						// Skips t = 0, which has no step t-1, and skips pairs where both sides are
						// the same.
						if(t>0 && i != l) {
							// The four inequalities force Ajtil to 1 when the two sides change in
							// opposite ways; when i turns on and l turns off, the second one gives
							// 1 - 0 - 0 + 1 - A <= 1, so A >= 1.
							IloNumExpr exp=cpx.sum(cpx.prod(1, Zjti[j][t][i]),
									cpx.prod(-1, Zjti[j][t-1][i]),
									cpx.prod(1, Zjti[j][t][l]),
									cpx.prod(-1, Zjti[j][t-1][l]),
									cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp,1);

							exp=cpx.sum(cpx.prod(1, Zjti[j][t][i]),
									cpx.prod(-1, Zjti[j][t-1][i]),
									cpx.prod(-1, Zjti[j][t][l]),
									cpx.prod(1, Zjti[j][t-1][l]),
									cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp,1);

							exp=cpx.sum(cpx.prod(-1, Zjti[j][t][i]),
									cpx.prod(1, Zjti[j][t-1][i]),
									cpx.prod(1, Zjti[j][t][l]),
									cpx.prod(-1, Zjti[j][t-1][l]),
									cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp,1);

							exp=cpx.sum(cpx.prod(-1, Zjti[j][t][i]),
									cpx.prod(1, Zjti[j][t-1][i]),
									cpx.prod(-1, Zjti[j][t][l]),
									cpx.prod(1, Zjti[j][t-1][l]),
									cpx.prod(-1, Ajtil[j][t][i][l]));
							cpx.addLe(exp,1);
						}
					}
				}
			}
		}

		/////////////////////////////////////////
		//Fora da região de Yjt (com wt ativo), planos ativos menos trocas de aresta >= 1
		for(int j=0;j<inst.J;j++) {
			for(int t=0;t<inst.T+1;t++) {
				// While wt is active and Yjt is off, at least one side must stay active after
				// subtracting the side changes.
				IloNumVar NotYjtAndWt=cpx.And(cpx.Not("Yjt", Yjt[j][t]),wt[t]);
				IloNumExpr sum=cpx.prod(-1, NotYjtAndWt);
				for(int i=0;i<Zjti[j][t].length;i++) {
					sum=cpx.SumProd(sum, 1, Zjti[j][t][i]);
				}

				for(int i=0;i<Zjti[j][t].length;i++) {
					for(int l=0;l<Zjti[j][t].length;l++) {
						sum=cpx.SumProd(sum,-1, Ajtil[j][t][i][l]);
					}
				}
				cpx.addGe(sum,0);
			}
		}

		// Sums every static and dynamic risk share over all steps and obstacles, and the
		// constraint at 349 caps the sum at DELTA.
		IloNumExpr sumExp=null;
		for(int t=0;t<inst.T+1;t++) {
			for(int j=0;j<inst.J;j++) {
				sumExp=cpx.SumProd(sumExp, 1, Hjt[j][t]);
			}
			for(int j=0;j<inst.J;j++) {
				sumExp=cpx.SumProd(sumExp, 1, Ojt[j][t]);
			}
		}
		cpx.addLe(sumExp, inst.DELTA);

		// Writes the model to AUVmodel.lp in the working directory each time model runs.
		cpx.exportModel("./AUVmodel.lp");
	}


	@Override
	public void results(LinkerResults link) throws Exception {
		super.results(link);

		double[][] vetXt=cpx.getValues(Xt);
		double[][] vetUt=cpx.getValues(Ut);
		double[][] vetYjt=cpx.getValues(Yjt);
		double[][] vetKti=cpx.getValues(Kti);
		
		double[] vetRt=cpx.getValues(rt);
		double[] vetWt=cpx.getValues(wt);
		double[] vetSt=cpx.getValues(St);
		double[] vetEt=cpx.getValues(Et);
		double[] vetGt=cpx.getValues(Gt);

		double[] vetDHt=new double[inst.T+1];
		double[] vetDOt=new double[inst.T+1];
		
		// Uses the same sum as the callback and the budget constraint, so it can be compared
		// directly with the Delta line printed below.
		double risco_total=0.0f;		
		for(int t=0;t<inst.T+1;t++) {
			for(int j=0;j<inst.J;j++) {
				vetDHt[t]+=cpx.getValue(Hjt[j][t]);
			}
			risco_total+=vetDHt[t];
			for(int j=0;j<inst.J;j++) {
				vetDOt[t]+=cpx.getValue(Ojt[j][t]);
			}
			risco_total+=vetDOt[t];
		}
		System.out.printf("Risco total = %g\n", risco_total);
		System.out.printf("Delta = %g\n", inst.DELTA);

		for(int t=0;t<inst.T+1;t++) {
			System.out.printf("[%2d][%10.8f %10.8f][",t,vetDHt[t],vetDOt[t]);
			for(int j=0;j<inst.J;j++) {
				System.out.printf("%2.0f ",vetYjt[j][t]);
			}
			System.out.print("][");
			for(int j=0;j<3;j++) {
				System.out.printf("%8.2f ",vetXt[t][j]);
			}
			System.out.print("][");
			System.out.printf("%4.2f ",vetWt[t]);
			System.out.print("][");
			for(int i=0;i<inst.NUMBER_STATE_INTERMEDIATE;i++) {
				System.out.printf("%2.0f ",vetKti[t][i]);
			}
			// Ut, rt, St, Et and Gt have only T entries, so the last row (t = T) omits them.
			if(t<inst.T) {
				System.out.print("][");
				System.out.printf("%8.2f ",vetRt[t]);

				System.out.print("][");
				for(int j=0;j<3;j++) {
					System.out.printf("%8.2f ",vetUt[t][j]);
				}

				System.out.print("][");
				System.out.printf("%8.2f ",vetSt[t]);
				System.out.printf("%8.2f ",vetEt[t]);
				System.out.printf("%8.2f ",vetGt[t]);
			}
			System.out.print("]\n");
		}

		inst.plot.plot(vetXt);
		// The saved name is the map file name prefixed with "sol_".
		inst.file.save("sol_"+inst.FILE_MAP.getName());
	}
}
