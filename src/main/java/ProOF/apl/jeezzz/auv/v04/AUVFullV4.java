/*
 * Builds and solves a mixed-integer CPLEX model that moves a point in three coordinates over T
 * steps from a fixed start to a fixed goal, through fixed intermediate points, while keeping the
 * summed risk allocation within DELTA. model() declares position and increment variables, bounds
 * each step's horizontal length with a polygon, alternates vertical moves between even and odd
 * steps, and gives every obstacle and step binaries that either clear the obstacle's height or
 * stay outside one of its edges with a margin. Instance data comes from the InstanceProblem
 * registered in services(). start() can hook a plotting callback, and results() prints and plots
 * the solved path.
 */
package ProOF.apl.jeezzz.auv.v04;

import static java.lang.Math.*;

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

public class AUVFullV4 extends CplexFull {
   
   /**
    * Starts as the shared static instance but is replaced by whatever link.add returns in
    * services(), so model(), start() and results() all read the linked instance.
    */
   private InstanceProblem inst = InstanceProblem.instance;
   
   private static final int N = 12;
   private static final int SIZE_POLYGON = 32;
   private static final int BIG_M        = 10000;
   
   /**
    * Xt has T+1 rows of positions (steps 0..T); Ut has T rows, each tied by constraint (1) to
    * Xt[t+1]-Xt[t].
    */
   private IloNumVar[][] Xt;
   private IloNumVar[][] Ut;
   
   /**
    * Indexed [obstacle j][step t]; Zjti and Ajtil add one or two edge indices sized by the edge
    * count of poly[0][j].
    */
   private IloNumVar[][] Hjt;
   private IloNumVar[][] Yjt;
   private IloNumVar[][] Ojt;
   private IloIntVar[][][] Zjti;
   private IloNumVar[][][][] Ajtil;
   
   /**
    * rt is the per-step upper bound on the horizontal step length from the polygon rows; wt
    * switches the vertical pattern at even steps and is only constrained for t >= 2.
    */
   private IloNumVar[] rt;   
   private IloIntVar[] wt;   
   
   public AUVFullV4() throws IloException {
      super();
   }

   @Override
   public void services(LinkerNodes link) throws Exception {
      super.services(link);
      inst = link.add(inst);
   }

   @Override
   public String name() {
      return "AUVv4";
   }

   @Override
   public void start() throws Exception {
      super.start();      
      // Only when plotting is on: each new incumbent is sent to the plot as its positions plus the
      // per-step total of both risk allocations.
      if(ConfigSimulation.PLOT)
         cpx.use(new IloCplex.IncumbentCallback() {
            @Override
            protected void main() throws IloException {
               double[][] vetXt = new double[inst.T+1][3];
               
               for(int t=0; t < inst.T+1; t++)
                  for(int j=0; j < 3; j++)
                     vetXt[t][j] = getValue(Xt[t][j]);
                  
               double[] vetDt = new double[inst.T+1];
               
               for(int t=0; t < inst.T+1; t++) {
                  for(int j=0; j < inst.J; j++)
                     vetDt[t] += getValue(Hjt[j][t]);
                  for(int j=0; j < inst.J; j++)
                     vetDt[t] += getValue(Ojt[j][t]);
               }

               // Plotar
               inst.plot.plot(vetXt, vetDt);
            }
         });
      
   }
   
   
   @Override
   public void model() throws Exception {
      // Integer.MIN_VALUE..MAX_VALUE leaves positions and horizontal lengths effectively
      // unbounded; Ut is narrowed later by DELTA_Z_MAX.
      Xt = cpx.numVarArray(inst.T+1, 3, Integer.MIN_VALUE, Integer.MAX_VALUE, "Xt");
      Ut = cpx.numVarArray(inst.T, 3, Integer.MIN_VALUE, Integer.MAX_VALUE, "Ut");         

      wt = cpx.boolVarArray(inst.T, "wt");
      rt = cpx.numVarArray(inst.T, Integer.MIN_VALUE, Integer.MAX_VALUE, "rt");      

      Hjt = cpx.numVarArray(inst.J, inst.T+1, 0.0, inst.DELTA, "Hjt");
      Yjt = cpx.numVarArray(inst.J, inst.T+1, 0.0, 1.0, "Y");
      Ojt = cpx.numVarArray(inst.J, inst.T+1, 0.0, inst.DELTA, "Ojt");
      
      Zjti = new IloIntVar[inst.J][inst.T+1][];
      for(int j=0; j < inst.J; j++)
         for(int t=0; t < (inst.T+1); t++)
            Zjti[j][t] = cpx.boolVarArray(inst.poly[0][j].length,"Zjti");
      
      Ajtil = new IloNumVar[inst.J][inst.T+1][][];
      for(int j=0; j< inst.J; j++)
         for(int t=0; t < (inst.T+1); t++)
            Ajtil[j][t] = cpx.numVarArray(inst.poly[0][j].length,inst.poly[0][j].length, 0.0, Integer.MAX_VALUE,"Ajtil");
      
      // Estado inicial
      for(int j=0; j < 3; j++) {
         // Setting lower and upper bounds to the same value fixes step 0 at X0, and step T at
         // Xgoal below.
         Xt[0][j].setLB(inst.X0[j]);
         Xt[0][j].setUB(inst.X0[j]);
      }

      // Estado final
      for(int j=0; j < 3; j++) {
         Xt[inst.T][j].setLB(inst.Xgoal[j]);
         Xt[inst.T][j].setUB(inst.Xgoal[j]);
      }

      // Estado intermediario: Xinter[numero de estados intermediarios ate o momento][Xi, Yi, Zi, passo(t)]
      for(int j=0; j < inst.NUMBER_STATE_INTERMEDIATE; j++)
         for(int i=0; i < 3; i++) {
            // The step index is the fourth column cast to int, so a fractional value is truncated,
            // and a value outside 0..T throws when the array is indexed.
            Xt[(int)inst.Xinter[j][3]][i].setLB(inst.Xinter[j][i]);
            Xt[(int)inst.Xinter[j][3]][i].setUB(inst.Xinter[j][i]);
         }
      
      
      // FUNCAO OBJETIVO
      IloNumExpr obj = null;
      for(int t=0; t < inst.T; t++) {
         // Odd steps add 100 times their vertical increment. The node-deviation rows fix that
         // increment at 3 or 4, so choosing wt=1 costs 100 more in the objective.
         if(t%2 == 1) {
            obj = cpx.Sum(obj, cpx.prod(100.0, Ut[t][2]));
         }
         obj = cpx.Sum(obj, rt[t]);
      }
         
      cpx.addMinimize(obj);
            
      // (1) - Relacao do espaco de estados
      for(int t=0; t < inst.T; t++) 
         for(int i=0; i < 3; i++) {
            IloNumExpr sumUt = cpx.sum(
                  cpx.prod(1.0, Xt[t+1][i]),
                  cpx.prod(-1.0, Xt[t][i])
                  );
            cpx.addEq(sumUt, Ut[t][i]);
         }
      
      // Esforco de controle
      for(int t=0; t < inst.T; t++)
         for(int i=0; i < 3; i++) {
            // The same ±DELTA_Z_MAX bound is applied to all three increment components, not only
            // the vertical one.
            Ut[t][i].setLB(-inst.DELTA_Z_MAX);
            Ut[t][i].setUB(inst.DELTA_Z_MAX);
         }
      
      // Aproximando o modulo do vetor 'Ut'
      for(int n=0; n < SIZE_POLYGON; n++)
         for(int t=0; t < inst.T; t++) {
            // Each of the 32 rows forces rt >= the projection of (Ut0, Ut1) on direction n.
            // Minimisation then drives rt to the largest projection, which lies between
            // |u|·cos(π/32) and |u|. Example: u=(3,4) gives rt between about 4.976 and 5.
            double cos = cos(2*PI*n/SIZE_POLYGON);
            double sin = sin(2*PI*n/SIZE_POLYGON);

            IloNumExpr exp = cpx.sum(
                  cpx.prod(cos, Ut[t][0]),
                  cpx.prod(sin, Ut[t][1]),
                  cpx.prod(-1.0, rt[t]));
            cpx.addLe(exp, 0.0);
         }      
      
      double angle = 26.0;
      // restricao angular
      for(int t=0; t < inst.T; t+=2) {
         // Only even steps are tied here, so the sign is the same at each of them: pow(-1, t+1)
         // is -1 for every even t, and the factor is -tan(26°) ≈ -0.488. The vertical move
         // equals that factor times the horizontal magnitude rt.
         double var = (pow(-1.0, t+1)*tan(angle*PI/180.0));
         IloNumExpr exp = cpx.prod(var, rt[t]);            
         cpx.addEq(Ut[t][2], exp);
      }
      
      // restricao angulo de escolha do no
      for(int t=2; t < inst.T; t+=2) {
         // The pair of rows makes wt[t] 0 force Z(t+1) = Z(t-1), and leaves Z(t+1) free when
         // wt[t] is 1. BIG_M must exceed any vertical change over two steps for the relaxed rows
         // to stay inactive.
         IloNumExpr exp = cpx.sum(Xt[t+1][2], cpx.prod(-1.0, Xt[t-1][2]));
         exp = cpx.sum(exp, cpx.prod(BIG_M, wt[t]));
         cpx.addGe(exp, 0.0);
      }
      for(int t=2; t < inst.T; t+=2) {
         IloNumExpr exp = cpx.sum(Xt[t+1][2], cpx.prod(-1.0, Xt[t-1][2]));
         exp = cpx.sum(exp, cpx.prod(-BIG_M, wt[t]));
         cpx.addLe(exp, 0.0);
      }
      
      // desvio maximo do no
      double v1 = 3.0;
      double v2 = 4.0;
      // Expanding the expression gives Ut[t-1][2] - 3 - wt[t] = 0, so the odd-step vertical move
      // before t is exactly 3 when wt[t]=0 and 4 when wt[t]=1.
      for(int t=2; t < inst.T; t+=2) {
         IloNumExpr exp = cpx.sum(
               Ut[t-1][2], 
               cpx.sum(-v1, cpx.prod(v1, wt[t])) 
         );         
         exp = cpx.sum(exp, cpx.prod(-v2, wt[t]));
         cpx.addEq(exp, 0.0);
      }
      
      // Dentro ou fora do obstaculo
      for(int j=0; j < inst.J; j++)
         for(int t=0; t < (inst.T+1); t++) {
            IloNumExpr[] vet = new IloNumExpr[inst.poly[0][j].length];
            for(int i=0; i < vet.length; i++) {
               // vet[i] = a_i·(x,y) - b_i for edge i of obstacle j, using only the two horizontal
               // coordinates. The array and Yjt[j][t] are passed together to the wrapper's
               // conditional constraint.
               vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][0], Xt[t][0]);
               vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][1], Xt[t][1]);
               vet[i] = cpx.sum(vet[i], -inst.bji[0][j][i]);
            }
            cpx.addIF_Le_Them_Y("Y", Yjt[j][t], vet);
         }
      
      // Risco alocacao conhecido
      for(int j=0; j < inst.J; j++)
         for(int t=0; t < (inst.T+1); t++) {
            // c is the wrapper's risk-dependent margin built from Hjt with spread sqrt(2·SigmaI)
            // and N terms. Paired with Yjt, it asks that the third coordinate minus hj stay at
            // least c.
            IloNumExpr c = cpx.RiskAllocation(Hjt[j][t], sqrt(2*inst.SigmaI), inst.DELTA, N, "RiskAllocH"); //  ate N 
            IloNumExpr exp = cpx.sum(Xt[t][2], -inst.hj[j]);
            exp = cpx.sum(exp, cpx.prod(-1.0, c));
            cpx.addIF_Y_Them_Ge("Y", Yjt[j][t], exp);            
         }
      
      // Risco alocacao desconhecido
      // [x - o](A'A)[x - o] <= [b - Ax]
      for(int t=0; t < (inst.T+1); t++)
         for(int j=0; j < inst.J; j++ )
            for(int i=0; i < Zjti[j][t].length; i++) {
               // The spread scales with the edge normal's length. Example: a=(3,4) gives
               // sqrt(2·SigmaO·25).
               double uncertainty = sqrt(2*inst.SigmaO*(pow(inst.aji[0][j][i][0],2)+pow(inst.aji[0][j][i][1],2)));
               IloNumExpr c = cpx.RiskAllocation(Ojt[j][t], uncertainty, inst.DELTA, N, "RiskAllocO"); //  ate N 
               
               IloNumExpr exp = null;
               for(int k=0; k < 2; k++)
                  exp = cpx.SumProd(exp, -inst.aji[0][j][i][k], Xt[t][k]);
               exp = cpx.sum(exp, inst.bji[0][j][i]);
               exp = cpx.sum(exp, c);
               
               // After adding BIG_M·z and comparing with BIG_M, z=1 gives a·x >= b + c (outside
               // edge i with margin c), while z=0 only needs -a·x + b + c <= BIG_M.
               exp = cpx.SumProd(exp, BIG_M ,Zjti[j][t][i]);
               cpx.addLe(exp,BIG_M);
            }
      
      // (A'A)[1 - z] \in [>= (b - Ax)]
      // (A'A)   \in [>= (b - Ax)] * (1 / [1 - z])
      for(int j=0; j < inst.J; j++)
         for(int t=0; t < (inst.T+1); t++) 
            for(int i=0; i < Zjti[j][t].length; i++)
               for(int l=0; l < Zjti[j][t].length; l++)
               if(t > 0 && i != l) {
                  // The four sign combinations together force A[i][l] >= |ΔZi| + |ΔZl| - 1 between
                  // t-1 and t, so A is at least 1 only when both edges i and l switch. For t=0 or
                  // i=l nothing bounds A from below except its zero lower bound.
                  IloNumExpr exp = cpx.sum(
                        cpx.prod(1,  Zjti[j][t][i]),   cpx.prod(-1, Zjti[j][t-1][i]), 
                        cpx.prod( 1, Zjti[j][t][l]),   cpx.prod(-1, Zjti[j][t-1][l]),    
                        cpx.prod(-1.0, Ajtil[j][t][i][l]));     
                  cpx.addLe(exp, 1.0);
                  exp = cpx.sum(
                        cpx.prod(1,  Zjti[j][t][i]),   cpx.prod(-1, Zjti[j][t-1][i]), 
                        cpx.prod(-1,   Zjti[j][t][l]),   cpx.prod(1, Zjti[j][t-1][l]),
                        cpx.prod(-1.0, Ajtil[j][t][i][l]));     
                  cpx.addLe(exp, 1.0);
                  exp = cpx.sum(
                        cpx.prod(-1,  Zjti[j][t][i]),   cpx.prod(1, Zjti[j][t-1][i]), 
                        cpx.prod( 1,   Zjti[j][t][l]),   cpx.prod(-1, Zjti[j][t-1][l]),
                        cpx.prod(-1.0, Ajtil[j][t][i][l]));     
                  cpx.addLe(exp, 1.0);
                  exp = cpx.sum(
                        cpx.prod(-1,  Zjti[j][t][i]),   cpx.prod(1, Zjti[j][t-1][i]), 
                        cpx.prod(-1,   Zjti[j][t][l]),   cpx.prod(1, Zjti[j][t-1][l]),
                        cpx.prod(-1.0, Ajtil[j][t][i][l]));     
                  cpx.addLe(exp, 1.0);
               }
      
      //  sum(1 - z) <= #numero de vertices do poligono - 1
      for(int j=0; j < inst.J; j++)
         for(int t=0; t < (inst.T+1); t++) {
            // Yjt + Σz - ΣA >= 1: with Yjt=0 at least one edge must be active. Because A counts
            // both (i,l) and (l,i), a step where both edges switch subtracts at least 2, so at
            // least three z must then be 1.
            IloNumExpr sum = Yjt[j][t];
            for(int i=0; i < Zjti[j][t].length; i++)
               sum = cpx.SumProd(sum, 1.0, Zjti[j][t][i]);
                  
            for(int i=0; i < Zjti[j][t].length; i++)
               for(int l=0; l < Zjti[j][t].length; l++)
                  sum = cpx.SumProd(sum, -1.0, Ajtil[j][t][i][l]);
            
            cpx.addGe(sum, 1.0);
         }
       

      
      // (5) - Somatorio de risco
      IloNumExpr sumExp = null;
      // The total of every H and O allocation over all obstacles and steps is capped by DELTA, on
      // top of each variable's own [0, DELTA] bound.
      for(int t=0; t < inst.T+1; t++) {
         for(int j=0; j < inst.J; j++)
            sumExp = cpx.SumProd(sumExp, 1.0, Hjt[j][t]);
         for(int j=0; j < inst.J; j++)
            sumExp = cpx.SumProd(sumExp, 1.0, Ojt[j][t]);
      }
      cpx.addLe(sumExp, inst.DELTA);
      
      
      // Rewrites AUVmodel.lp in the working directory each time the model is built.
      cpx.exportModel("./AUVmodel.lp");
   }
   
   @Override
   public void results(LinkerResults link) throws Exception {
      super.results(link);

      double vetXt[][] = cpx.getValues(Xt);
      double vetUt[][] = cpx.getValues(Ut);
      double vetYjt[][] = cpx.getValues(Yjt);
      double vetRt[] = cpx.getValues(rt);
      
      // Per-step sums of both allocation kinds; their grand total printed next to DELTA shows how
      // much of the risk budget the solution uses.
      double[] vetDHt = new double[inst.T+1];
      double[] vetDOt = new double[inst.T+1];
      double risco_total = 0;
 
      for(int t=0; t < inst.T+1; t++) {
         for(int j=0; j<inst.J; j++) {
            vetDHt[t] += cpx.getValue(Hjt[j][t]);
         }
         risco_total += vetDHt[t];
         
         for(int j=0; j < inst.J; j++)
            vetDOt[t] += cpx.getValue(Ojt[j][t]);
         
         risco_total += vetDOt[t];
      }
      
      System.out.printf("Risco total = %g\nDelta = %g\n", risco_total, inst.DELTA);

      for(int t=0; t < inst.T+1; t++) {
         System.out.printf("[%2d][%10.8f %10.8f][", t, vetDHt[t], vetDOt[t]);
         for(int j=0; j < inst.J; j++)
            System.out.printf("%2.0f ", vetYjt[j][t]);
         System.out.print("][");
         for(int j=0; j < 3; j++)
            System.out.printf("%8.2f ", vetXt[t][j]);
         // Step T has no increment or rt, so the rt and Ut columns are printed only for t < T.
         if(t < inst.T) {
            System.out.print("][");
            System.out.printf("%8.2f ", vetRt[t]);
            System.out.print("][");
            for(int j=0; j < 3; j++)
               System.out.printf("%8.2f ", vetUt[t][j]);            
         }
         System.out.print("]\n");
      }
      
      // Plots the final positions, then saves under a name prefixed with "sol_" and built from the
      // map file's name.
      inst.plot.plot(vetXt);
      inst.file.save("sol_"+inst.FILE_MAP.getName());
   }
   
}
