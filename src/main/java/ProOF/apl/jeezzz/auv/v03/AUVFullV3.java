/*
 * Builds a mixed-integer model of a vehicle path over T steps in three dimensions with the CPLEX
 * wrapper from CplexFull, then reports the solution it finds. model() links position variables Xt
 * to step vectors Ut by Xt[t+1] − Xt[t] = Ut[t]. It keeps each step inside one of four cones
 * picked by binaries, and requires every position to be above obstacle j or outside one of its
 * polygon faces, with margins set by risk variables Hjt and Ojt. All risk variables share the
 * single budget inst.DELTA. start() can attach an incumbent callback that plots each new solution,
 * and results() prints and plots the final values; both read arrays filled by model(), so they
 * only make sense after it has run.
 */
package ProOF.apl.jeezzz.auv.v03;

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

public class AUVFullV3 extends CplexFull {

    /**
     * Starts as the shared InstanceProblem.instance; services() replaces it with the object
     * returned by link.add.
     */
    private InstanceProblem inst = InstanceProblem.instance;
   
    /**
     * Passed unchanged, together with DELTA, to both RiskAllocation calls.
     */
    private static final int N = 12;
    /**
     * Passed with DELTA_Z_MAX to SumNumScalProd when building the objective.
     */
    private static final int SIZE_POLYGON = 32;
    /**
     * Switches off cone rows when their Wtn is 0 and face rows when their Zjti is 0, so it must
     * exceed the largest violation those rows can reach with the given bounds.
     */
    private static final int BIG_M = 10000;

    /**
     * Positions at T+1 instants, columns x, y, z; column 2 is compared with obstacle heights hj.
     */
    private IloNumVar[][] Xt;
    /**
     * Displacement of each of the T steps, one column per axis.
     */
    private IloNumVar[][] Ut;   
    private IloNumVar[][] Hjt, Yjt, Ojt;
    /**
     * Indexed obstacle, instant, face; the face count comes from inst.poly[0][j].length.
     */
    private IloIntVar[][][] Zjti;
    private IloNumVar[][][][] Ajtil;
    /**
     * Four cone selectors per step; exactly one is 1.
     */
    private IloIntVar[][] Wtn;
    
    public AUVFullV3() throws IloException
    {        
    }

    @Override
    public void services(LinkerNodes link) throws Exception {
        // The base services run before inst is registered.
        super.services(link);
        inst = link.add(inst);
    }

    @Override
    public String name() {
        return "AUVv3";
    }

    @Override
    public void start() throws Exception
    {                        
        // Runs the base start first; the callback is attached to cpx, which comes from the base
        // class.
        super.start();
        if(ConfigSimulation.PLOT){
            cpx.use(new IloCplex.IncumbentCallback() 
            {
                @Override
                protected void main() throws IloException 
                {
                    
                    double[][] vetXt = new double [inst.T+1][3];
                    
                    for( int t=0;t<inst.T+1;t++)
                        for( int j=0;j<3;j++)
                            vetXt[t][j] = getValue(Xt[t][j]);
                    
                    // Sums the risk given to instant t over all obstacles, both Hjt and Ojt, the
                    // same per-instant total that results() prints.
                    double[] vetDt = new double[inst.T+1];
                    
                    for( int t=0;t<inst.T+1;t++){
                        for( int j=0;j<inst.J;j++)
                            vetDt[t] += getValue(Hjt[j][t]);
                        for( int j=0;j<inst.J;j++)
                            vetDt[t] += getValue(Ojt[j][t]);
                    }           
                    
                    inst.plot.plot(vetXt,vetDt);  
                }
            });
        }
    }
    
    @Override
    public void model() throws Exception {
 
        // Bounds at the int limits leave positions effectively free; real limits come from the
        // fixed start, goal and intermediate states and from the Ut bounds.
        Xt = cpx.numVarArray(inst.T+1, 3,Integer.MIN_VALUE,Integer.MAX_VALUE,"Xt");
        Ut = cpx.numVarArray(inst.T, 3,Integer.MIN_VALUE,Integer.MAX_VALUE,"Ut");
        Wtn = cpx.boolVarArray(inst.T,4,"Wtn");       
        
        // Each Hjt and Ojt is capped at DELTA on its own; the joint cap is the last constraint in
        // model().
        Hjt = cpx.numVarArray(inst.J, inst.T+1, 0,inst.DELTA,"Hjt");
        // Yjt is continuous in [0,1], not boolean.
        Yjt = cpx.numVarArray(inst.J, inst.T+1, 0,1,"Y");
        Ojt = cpx.numVarArray(inst.J, inst.T+1, 0,inst.DELTA,"Ojt");
        
        // Ragged array: only index 0 of the first dimension of poly, aji and bji is used anywhere
        // in this class.
        Zjti = new IloIntVar[inst.J][inst.T+1][];       
        for(int j=0;j<inst.J;j++)
            for(int t=0;t<inst.T+1;t++)
                Zjti[j][t] = cpx.boolVarArray(inst.poly[0][j].length,"Zjti");
        Ajtil = new IloNumVar[inst.J][inst.T+1][][];
        for(int j=0;j<inst.J;j++)
            for(int t=0;t<inst.T+1;t++)
                Ajtil[j][t] = cpx.numVarArray(inst.poly[0][j].length,inst.poly[0][j].length, 0,Integer.MAX_VALUE,"Ajtil");
        
        // V_MIN <= X_t <= V_MAX (the index range is empty, so no bound is applied)
        for(int t=0;t<(inst.T+1);t++)
        for(int j=3;j<3;j++){
            Xt[t][j].setLB(inst.V_MIN);
            Xt[t][j].setUB(inst.V_MAX);
        }
        
        // X_{t=0} = X_0
        for(int j=0;j<3;j++)
        {
            // Equal lower and upper bounds fix the start coordinate.
            Xt[0][j].setLB(inst.X0[j]);
            Xt[0][j].setUB(inst.X0[j]);
        }
          
        // X_{t=T} = X_{goal}
        for(int j=0;j<3;j++)
        {
            Xt[inst.T][j].setLB(inst.Xgoal[j]);
            Xt[inst.T][j].setUB(inst.Xgoal[j]);
        }
        
        // X_t = X_{intermediate_state,t}
        for(int j=0;j<inst.NUMBER_STATE_INTERMEDIATE;j++)
            for(int i=0;i<3;i++)
            {
                // Column 3 of Xinter holds the step index as a double; columns 0..2 are the
                // coordinates. Example: row {5, 7, 2, 4} pins Xt[4] to (5, 7, 2).
                Xt[(int)inst.Xinter[j][3]][i].setLB(inst.Xinter[j][i]);
                Xt[(int)inst.Xinter[j][3]][i].setUB(inst.Xinter[j][i]);
            }
        
        //minimize Energy Consumption
        IloNumExpr obj = null;
        for(int t=0;t<inst.T;t++)        
        {
            // obj starts as null; each call gets the running expression and returns the extended
            // one, once per step vector Ut[t].
            obj = cpx.SumNumScalProd(obj, "sqr", SIZE_POLYGON, inst.DELTA_Z_MAX, Ut[t]);
        }
        cpx.addMinimize(obj);
        
        //X_{k+1} - X_{k} = U_k ; k = {0,..T-1}
  	for(int t=0;t<inst.T;t++){
            for(int i=0;i<3;i++)
            {              
                // With Ut bounded by ±DELTA_Z_MAX on each axis, each coordinate moves at most
                // DELTA_Z_MAX per step.
                IloNumExpr sumUt = cpx.sum(cpx.prod(1.0, Xt[t+1][i]),cpx.prod(-1.0, Xt[t][i]));
                cpx.addEq(sumUt, Ut[t][i]);
            }
        }// for t
        
        //-Delta_Z_{MAX} <= Ut <= Delta_Z_{MAX}
        for(int t=0;t<inst.T;t++)
        for(int i=0;i<3;i++)
        {
            Ut[t][i].setLB(-inst.DELTA_Z_MAX);
            Ut[t][i].setUB(inst.DELTA_Z_MAX);
        }
        
        // In degrees; each cone row converts it to radians.
        double angle = 26;
        
        // Keep the displacement vectors U_t inside a polyhedral cone made of
        // four affine cones with half angle 'angle'; W_tn selects the active one:
        // W_tn = 1 => ±U_t^x ± U_t^y >= (−1)^{t+1}·√2/tan(angle)·U_t^z
        
        for(int t=0;t<inst.T;t++)
        {
            IloNumExpr exp = cpx.sum(Ut[t][0],Ut[t][1]);
            // Example: tan(26°) ≈ 0.4877, so √2/0.4877 ≈ 2.900; t = 0 gives −2.900 and t = 1 gives
            // +2.900. With Wtn[t][0] = 1 the row reads Ux + Uy ≥ value·Uz.
            double value = Math.pow(-1,t+1)*Math.sqrt(2)/Math.tan((angle*Math.PI)/180);
            IloNumExpr exp2 = cpx.prod(value,Ut[t][2]);
            
            // Zero when this cone is chosen, BIG_M when it is not, which relaxes the row.
            IloNumExpr exp3 = cpx.prod(BIG_M,cpx.sum(1,cpx.prod(-1,Wtn[t][0])));
            exp = cpx.sum(exp,cpx.prod(-1.0,exp2));
            exp = cpx.sum(exp,exp3);
            cpx.addGe(exp,0.0);
        }// for t
        
        // This and the next two loops repeat the row with sign patterns (−x,+y), (+x,−y), (−x,−y)
        // for Wtn[t][1], [2] and [3].
        for(int t=0;t<inst.T;t++)
        {
            IloNumExpr exp = cpx.sum(cpx.prod(-1.0,Ut[t][0]),Ut[t][1]);
            double value = Math.pow(-1,t+1)*Math.sqrt(2)/Math.tan((angle*Math.PI)/180);
            IloNumExpr exp2 = cpx.prod(value,Ut[t][2]);
            
            IloNumExpr exp3 = cpx.prod(BIG_M,cpx.sum(1,cpx.prod(-1,Wtn[t][1])));
            exp = cpx.sum(exp,cpx.prod(-1.0,exp2));
            exp = cpx.sum(exp,exp3);
            cpx.addGe(exp,0.0);
        }// for t
        
        for(int t=0;t<inst.T;t++)
        {
            IloNumExpr exp = cpx.sum(Ut[t][0],cpx.prod(-1.0,Ut[t][1]));
            double value = Math.pow(-1,t+1)*Math.sqrt(2)/Math.tan((angle*Math.PI)/180);
            IloNumExpr exp2 = cpx.prod(value,Ut[t][2]);
            
            IloNumExpr exp3 = cpx.prod(BIG_M,cpx.sum(1,cpx.prod(-1,Wtn[t][2])));
            exp = cpx.sum(exp,cpx.prod(-1.0,exp2));
            exp = cpx.sum(exp,exp3);
            cpx.addGe(exp,0.0);
        }// for t
        
        for(int t=0;t<inst.T;t++)
        {
            IloNumExpr exp = cpx.sum(cpx.prod(-1.0,Ut[t][0]),cpx.prod(-1.0,Ut[t][1]));
            double value = Math.pow(-1,t+1)*Math.sqrt(2)/Math.tan((angle*Math.PI)/180);
            IloNumExpr exp2 = cpx.prod(value,Ut[t][2]);
            
            IloNumExpr exp3 = cpx.prod(BIG_M,cpx.sum(1,cpx.prod(-1,Wtn[t][3])));
            exp = cpx.sum(exp,cpx.prod(-1.0,exp2));
            exp = cpx.sum(exp,exp3);
            cpx.addGe(exp,0.0);
        }// for t
        
        // Σ_{n}{Wtn} = 1
        for(int t=0;t<inst.T;t++){
            IloNumExpr sumWt = null;
            for(int n=0;n<4;n++)
                sumWt = cpx.Sum(sumWt,Wtn[t][n]);
            // Exactly one cone row is enforced at every step.
            cpx.addEq(sumWt,1.0);
        }
        
        // minimum vertical displacement in odd steps
        for(int t=1;t<inst.T;t+=2)
            cpx.addGe(Ut[t][2],inst.DELTA_Z_MIN);
        
        // aji Xt <= bji for all i => Yjt = 1
        for(int j=0;j<inst.J;j++)
            for(int t=0;t<inst.T+1;t++)
            {
                // vet[i] is aji·(x, y) − bji for face i, using x and y only; each entry starts as
                // null.
                IloNumExpr[] vet = new IloNumExpr[inst.poly[0][j].length];
                for(int i=0;i<vet.length;i++)
                {
                    vet[i] = cpx.SumProd(vet[i],inst.aji[0][j][i][0],Xt[t][0]);// x
                    vet[i] = cpx.SumProd(vet[i],inst.aji[0][j][i][1],Xt[t][1]);// y
                    vet[i] = cpx.sum(vet[i],-inst.bji[0][j][i]);           
                }				
                // Called once per obstacle and instant, with one expression per face.
                cpx.addIF_Le_Them_Y("Y",Yjt[j][t],vet);
            }

        // Yjt = 1 => Xt[2] - hj >= RiskAllocation(Hjt,sigma)
        for(int j=0;j<inst.J;j++)
            for(int t=0;t<inst.T+1;t++)
            {
                // The spread term √(2·SigmaI) is the same for every obstacle and instant; only Hjt
                // changes the margin. Example: SigmaI = 0.5 gives 1.
                IloNumExpr c = cpx.RiskAllocation(Hjt[j][t], Math.sqrt(2*inst.SigmaI),inst.DELTA,N,"RiskAllocH");
                // Xt[t][2] − hj[j] − c ≥ 0 when Yjt is on: the height above the obstacle's top is
                // at least the margin.
                IloNumExpr exp = cpx.sum(Xt[t][2],-inst.hj[j]);
                exp = cpx.sum(exp,cpx.prod(-1.0,c));
                cpx.addIF_Y_Them_Ge("Y",Yjt[j][t],exp);			        
            }
        
        // Zjti=1 => aji Xt >= bji + RiskAllocation(Ojt,uncertainty)
        for(int t=0;t<inst.T+1;t++)
            for(int j=0;j<inst.J;j++)
                for(int i=0;i<Zjti[j][t].length;i++)
                {
                    // Scales with the face normal length so the margin is in the units of aji·X.
                    // Example: a = (3, 4), SigmaO = 0.5 gives √(2·0.5·25) = 5.
                    double uncertainty = Math.sqrt(2*inst.SigmaO*(Math.pow(inst.aji[0][j][i][0],2) + Math.pow(inst.aji[0][j][i][1],2)));
                    IloNumExpr c = cpx.RiskAllocation(Ojt[j][t], uncertainty, inst.DELTA,N,"RiskAllocO");
                    IloNumExpr exp = null;
                    for(int k=0;k<2;k++)
                        exp = cpx.SumProd(exp,-inst.aji[0][j][i][k],Xt[t][k]);
                    exp = cpx.sum(exp,inst.bji[0][j][i]);                    
                    exp = cpx.sum(exp,c);                                        
                    // When Zjti=0 the row is slack. When it is 1 the BIG_M on both sides cancels
                    // and the row reduces to bji + c <= aji·X, so the point is outside face i with
                    // a margin.
                    exp = cpx.SumProd(exp,BIG_M,Zjti[j][t][i]);
                    cpx.addLe(exp,BIG_M);                        
                }
        
        // Ajtil >= ±(Zjti - Zj(t-1)i) ± (Zjtl - Zj(t-1)l) - 1
        for(int j=0;j<inst.J;j++)
            for(int t=0;t<inst.T+1;t++)
                for(int i=0;i<Zjti[j][t].length;i++)
                    for(int l=0;l<Zjti[j][t].length;l++)
                        if(t>0 && i!=l)
                        {
                            //1
                            IloNumExpr exp = cpx.sum(cpx.prod(1,Zjti[j][t][i]),cpx.prod(-1,Zjti[j][t-1][i]),cpx.prod(1,Zjti[j][t][l]),cpx.prod(-1,Zjti[j][t-1][l]),cpx.prod(-1.0,Ajtil[j][t][i][l]));
                            // The four rows give Ajtil ≥ |ΔZi| + |ΔZl| − 1, which is 1 only when
                            // both faces change between t−1 and t. Example: Zi goes 1→0 and Zl
                            // goes 0→1, so row 3 reads 2 − A ≤ 1 and A ≥ 1.
                            cpx.addLe(exp,1.0);
                            //2
                            exp = cpx.sum(cpx.prod(1,Zjti[j][t][i]),cpx.prod(-1,Zjti[j][t-1][i]),cpx.prod(-1,Zjti[j][t][l]),cpx.prod(1,Zjti[j][t-1][l]),cpx.prod(-1.0,Ajtil[j][t][i][l]));
                            cpx.addLe(exp,1.0);
                            //3
                            exp = cpx.sum(cpx.prod(-1,Zjti[j][t][i]),cpx.prod(1,Zjti[j][t-1][i]),cpx.prod(1,Zjti[j][t][l]),cpx.prod(-1,Zjti[j][t-1][l]),cpx.prod(-1.0,Ajtil[j][t][i][l]));
                            cpx.addLe(exp,1.0);
                            //4
                            exp = cpx.sum(cpx.prod(-1,Zjti[j][t][i]),cpx.prod(1,Zjti[j][t-1][i]),cpx.prod(-1,Zjti[j][t][l]),cpx.prod(1,Zjti[j][t-1][l]),cpx.prod(-1.0,Ajtil[j][t][i][l]));
                            cpx.addLe(exp,1.0);
                        }
        
        // Sum{ Zjti }_i + Yjt - Sum{ Ajtil } ≥ 1 
        for(int j=0;j<inst.J;j++)
            for(int t=0;t<inst.T+1;t++)
            {
                // With Yjt = 0, one face selected and all Ajtil at 0 the row reads 1 ≥ 1; every
                // Ajtil forced to 1 must be offset by another selected face or by Yjt.
                IloNumExpr sum = Yjt[j][t];
                for(int i=0;i<Zjti[j][t].length;i++)
                    sum = cpx.SumProd(sum, 1.0, Zjti[j][t][i]);
                for(int i=0;i<Zjti[j][t].length;i++)   
                    for(int l=0;l<Zjti[j][t].length;l++)
                        sum = cpx.SumProd(sum, -1.0, Ajtil[j][t][i][l]);
                cpx.addGe(sum,1.0);
            }
        
        // Sum{ Hjt } + Sum{ Ojt } <= DELTA
        IloNumExpr sumExp = null;
        // A single expression runs over every instant and obstacle, so DELTA bounds the whole
        // path, not each step.
        for(int t=0;t<inst.T+1;t++)
        {
            for(int j=0;j<inst.J;j++)
                sumExp = cpx.SumProd(sumExp, 1.0, Hjt[j][t]);
           
            for(int j=0;j<inst.J;j++)
                sumExp = cpx.SumProd(sumExp, 1.0, Ojt[j][t]);
        }
        cpx.addLe(sumExp, inst.DELTA);
        
        // Writes the model to an LP file in the working directory on every call.
        cpx.exportModel("./AUVmodel.lp");
    }
    
    @Override
    public void results(LinkerResults link) throws Exception 
    {
        // The base results run before the solution values are read.
        super.results(link);
        
        double[][] vetXt = cpx.getValues(Xt);
        double[][] vetUt = cpx.getValues(Ut);
        
        double[][] vetYjt = cpx.getValues(Yjt);
        
        double[] vetDHt = new double[inst.T+1];
        double[] vetDOt = new double[inst.T+1];
        // Total of all Hjt and Ojt values, the quantity model() caps at DELTA.
        double risco_total = 0;
        
        for(int t=0;t<inst.T+1;t++){
            for(int j=0;j<inst.J;j++)
                vetDHt[t] += cpx.getValue(Hjt[j][t]);
            risco_total += vetDHt[t];
            for(int j=0;j<inst.J;j++)
                vetDOt[t] += cpx.getValue(Ojt[j][t]);
            risco_total += vetDOt[t];
        }        
       
        System.out.printf("Risco total = %g\nDelta = %g\n",risco_total,inst.DELTA);
        
        for(int t=0;t<inst.T+1;t++)
        {
            // Each row prints the step, its height and face risk, the Yjt of each obstacle, the
            // position and, when present, the displacement.
            System.out.printf("[%2d][%10.8f %10.8f][",t,vetDHt[t],vetDOt[t]);
            for(int j=0;j<inst.J;j++)
                System.out.printf("%2.0f ",vetYjt[j][t]);
            System.out.print("][");

            for(int j=0;j<3;j++)
                System.out.printf("%8.2f ",vetXt[t][j]);

            // Ut has only T rows, so the last instant has no displacement.
            if(t<inst.T)
            {
                System.out.print("][");
                for(int j=0;j<3;j++)
                    System.out.printf("%8.2f ",vetUt[t][j]);
            }

            System.out.print("]\n");
        }          
        
         
        // Only positions are passed, unlike the callback, which also passes per-instant risk.
        inst.plot.plot(vetXt);
        
        
        // The saved name is the map file name prefixed with "sol_".
        inst.file.save("sol_" + inst.FILE_MAP.getName());
    }
    
}// public class AUVFullV3
