/*
 * Builds a CPLEX mixed-integer model that plans a trajectory of T steps for a vehicle with six
 * state components and three controls, then reports the solution. model() creates every variable
 * first and then adds the objective, the bonus-region rows, the linear dynamics, fixed start and
 * end bounds, the per-region collision rows, the control-saturation rows, one shared risk budget
 * and box bounds. Each risk-bearing row owns a delta variable, and the sum of the deltas is capped
 * by inst.DELTA. All sizes and coefficients come from the InstanceProblem held in inst. An
 * optional incumbent callback plots intermediate solutions, and results() prints per-step risk and
 * writes the route.
 */
package ProOF.apl.jeezzz.method.exact;

import ProOF.apl.jeezzz.problem.PPCCS.InstanceProblem;
import ProOF.apl.jeezzz.problem.PPCCS.util.ConfigSimulation;
import ProOF.com.Linker.LinkerNodes;
import ProOF.com.Linker.LinkerResults;
import ProOF.cplex.CplexFull;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UAVFullV2 extends CplexFull {

    /**
     * Starts as the InstanceProblem singleton and is replaced in services() by the object the
     * linker returns, so every method reads its data from that object.
     */
    private InstanceProblem inst = InstanceProblem.instance;

    private final int SIZE_STATES = 6;
    private final int SIZE_CONTROL = 3;
    /**
     * Big-M constant for constraint (13): when an edge is selected the Z term cancels it, and
     * otherwise the row is loosened by 10000.
     */
    private final int BIG_M = 10_000;

    private static final int N = 12; // Número de gaussianas no método de Jeezzz
    private static final int SIZE_POLYGON = 32;

    // Define variáveis
    private IloNumVar[][] Xt, Ut, Yjt, δIjt, δOjt, δUit, δPji;
    /**
     * Binary edge selectors for each collidable region j, step t and polygon edge i; each
     * innermost array has inst.poly[0][j].length entries.
     */
    private IloIntVar[][][] Zjti;
    /**
     * For each region and step, a square array of non-negative variables indexed by an edge pair
     * (i, l), used by constraints (14) and (15).
     */
    private IloNumVar[][][][] Ajtil;
    /**
     * One variable in [0,1] for each bonus region, tied by (12) to one minus that region's risk
     * deltas and rewarded in the objective.
     */
    private IloNumVar[] Pj;

    public UAVFullV2() throws IloException {
        // Empty
    }

    @Override
    public void services(LinkerNodes link) throws Exception {
        super.services(link); // Obrigatótio

        inst = link.add(inst);
    }

    @Override
    public String name() {
        return UAVFullV2.class.getSimpleName();
    }

    @Override
    public void start() throws Exception {
        super.start(); // Obrigatótio

        // Somente plotar se estiver configurado
        if (ConfigSimulation.PLOT) {
            // The callback is registered only when plotting is enabled; on each new incumbent it
            // reads current values, so it relies on the arrays that model() creates.
            cpx.use(new IloCplex.IncumbentCallback() {
                @Override
                protected void main() throws IloException {
                    // Only the first three state components of each of the T+1 steps are copied
                    // for the plot.
                    double[][] vetXt = new double[inst.T + 1][3];
                    for (int t = 0; t < inst.T + 1; t++) {
                        for (int j = 0; j < 3; j++) {
                            vetXt[t][j] = getValue(Xt[t][j]);
                        }
                    }

                    // Computa área de alerta colidiveis em cada instante
                    int qtdZonasColidiveis = inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1];
                    // vetDt[t] totals every risk delta allocated at step t, the same terms that
                    // addBoundsRiskCollision sums.
                    double[] vetDt = new double[inst.T + 1];
                    for (int t = 0; t < inst.T + 1; t++) {
                        for (int j = 0; j < qtdZonasColidiveis; j++) {
                            vetDt[t] += getValue(δIjt[j][t]);
                        }

                        for (int j = 0; j < qtdZonasColidiveis; j++) {
                            vetDt[t] += getValue(δOjt[j][t]);
                        }

                        // The t < inst.T guard matters because δUit has only T columns; at t = T
                        // the inner loop does not run.
                        for (int i = 0; i < SIZE_STATES && t < inst.T; i++) {
                            vetDt[t] += getValue(δUit[i][t]);
                        }
                    }
                    inst.plot.plot(vetXt, vetDt);
                    inst.file.saveBufferGif();
                }
            });
        }
    }

    @Override
    public void model() throws Exception {
        // Must run first, because every later add* method indexes the arrays built here.
        addDefinitionVariables();
        addFunctionObjetive();
        addBonusLandingZoneB();
        addEquationDynamic();
        addWaypoints();
        addRiskCollisionTop();
        addRiskCollisionSide();
        addRiskSaturationControl();
        addBoundsRiskCollision();
        addConstraintsInterval();
    }

    private void addDefinitionVariables() throws Exception {
        // Obtém a quantidade de zonas de ameaça
        int qtdZonasColidiveis = inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1];
        int qtdZonasBonificadoras = inst.SIZE_REGIONS[2];

        // Def var
        Xt   = cpx.numVarArray(inst.T + 1, SIZE_STATES , Integer.MIN_VALUE, Integer.MAX_VALUE,"Xt");
        Ut   = cpx.numVarArray(inst.T    , SIZE_CONTROL, Integer.MIN_VALUE, Integer.MAX_VALUE,"Ut");

        // One entry per collidable region and step; the collidable regions are the first
        // SIZE_REGIONS[0] + SIZE_REGIONS[1] polygons.
        Yjt  = cpx.numVarArray(qtdZonasColidiveis, inst.T + 1, 0, 1, "Yjt");

        // Inner (altitude) and outer (side) risk deltas per region and step, each bounded by the
        // total budget inst.DELTA.
        δIjt = cpx.numVarArray(qtdZonasColidiveis, inst.T + 1, 0, inst.DELTA,"HIjt");
        δOjt = cpx.numVarArray(qtdZonasColidiveis, inst.T + 1, 0, inst.DELTA,"HOjt");

        // Control-saturation deltas, one for each of the six rows of inst.ai and each control
        // step.
        δUit = cpx.numVarArray(SIZE_STATES, inst.T    , 0, inst.DELTA, "HUit");
        // Bonus deltas use a fixed 4 columns per bonus region, each with values in [0,1].
        δPji = cpx.numVarArray(qtdZonasBonificadoras, 4, 0, 1, "HPj");
        Pj = cpx.numVarArray(qtdZonasBonificadoras, 0, 1, "Pj");

        Zjti  = new IloIntVar[qtdZonasColidiveis][inst.T + 1][];
        for (int j = 0; j < qtdZonasColidiveis; j++) {
            for (int t = 0; t < inst.T + 1; t++) {
                // One binary for each polygon edge of region j at step t.
                Zjti[j][t]   = cpx.boolVarArray(inst.poly[0][j].length, "Zjti");
            }
        }

        Ajtil = new IloNumVar[qtdZonasColidiveis][inst.T + 1][][];
        for (int j = 0; j < qtdZonasColidiveis; j++) {
            for (int t = 0; t < inst.T + 1; t++) {
                Ajtil[j][t] = cpx.numVarArray(inst.poly[0][j].length, inst.poly[0][j].length, 0, Integer.MAX_VALUE, "Ajtil");
            }
        }
    }

    private void addFunctionObjetive() throws Exception {
        // (7) Compute the objective
        IloNumExpr obj = null;
        for (int t = 0; t < inst.T; t++) {
            // Adds one term per control step, built by SumNumScalProd from SIZE_POLYGON, A_MAX[0]
            // and Ut[t]; obj starts as null and is passed back in as the running sum.
            obj = cpx.SumNumScalProd(obj, "obj", SIZE_POLYGON, inst.A_MAX[0], Ut[t]);
        }

        for (int j = 0; j < inst.SIZE_REGIONS[2]; j++) {
            // Each bonus variable enters with coefficient -1, so minimizing favours Pj near 1: Pj
            // = 1 lowers the objective by 1.
            obj =  cpx.SumProd(obj, -1. , Pj[j]);
        }

        cpx.addMinimize(obj);
    }

    private void addBonusLandingZoneB() throws Exception {
        // Bonus regions follow the collidable ones in inst.poly[0], so region j uses delta row j -
        // valInf; with 3 collidable regions, region 3 maps to row 0.
        int valInf = inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1];
        
        // Restição (11)
        for (int j = valInf; j < valInf + inst.SIZE_REGIONS[2]; j++) {
            IloNumExpr[] vet = new IloNumExpr[inst.poly[0][j].length];
            for (int i = 0; i < vet.length; i++) {
                // Row i of (11) applies edge i's coefficients to the final horizontal position
                // Xt[T][0], Xt[T][1]: a·x - b plus the risk term from δPji must be at most 0.
                vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][0], Xt[inst.T][0]);
                vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][1], Xt[inst.T][1]);
                vet[i] = cpx.sum(vet[i], - inst.bji[0][j][i]);
                // The spread passed is sqrt(2)·SigmaO at the final step T.
                IloNumExpr c = cpx.RiskAllocationJeezzz(δPji[j - valInf][i], Math.sqrt(2)*inst.SigmaO(inst.T), 0.9999999999,  N, "RiskAllocP");
                vet[i] = cpx.Sum(vet[i], c);
                cpx.addLe(vet[i], 0);
            }
        }

        // Restrição (12)
        for (int j = valInf; j < valInf + inst.SIZE_REGIONS[2]; j++) {
            IloNumExpr sum = null;
            for (int i = 0; i < inst.poly[0][j].length; i++) {
                sum = cpx.SumProd(sum, 1, δPji[j - valInf][i]);
            }
            // Written as 1 - Σ δPji = Pj; for example, deltas 0.1, 0.2, 0, 0 give Pj = 0.7, so the
            // reward shrinks as more risk is allocated to that region.
            cpx.addEq(cpx.sum(  cpx.prod(-1, sum), 1), Pj[j - valInf]);
        }
    }

    private void addEquationDynamic() throws Exception {

        // Contraints dinamics
        for (int t = 0; t < inst.T; t++) {
            for (int i = 0; i < SIZE_STATES; i++) {
                IloNumExpr eqDinamic = null;
                for (int j = 0; j < SIZE_STATES; j++) {
                    // Row i of the linear model: X[t+1][i] = Σ A[i][j]·X[t][j] + Σ
                    // B[i][j]·U[t][j], and the constraint is named after the target step.
                    eqDinamic = cpx.SumProd(eqDinamic, inst.A[i][j], Xt[t][j]);
                }
                for (int j = 0; j < SIZE_CONTROL; j++) {
                    eqDinamic = cpx.SumProd(eqDinamic, inst.B[i][j], Ut[t][j]);
                }
                cpx.addEq(eqDinamic, Xt[t + 1][i], "EqDin[" + (t + 1) + "]");
            }
        }
    }

    private void addWaypoints() throws Exception {
        // Contraints initial points
        for (int j = 0; j < SIZE_STATES; j++) {
            // Setting both bounds to X0 pins the whole initial state.
            Xt[0][j].setLB(inst.X0[j]);
            Xt[0][j].setUB(inst.X0[j]);
        }

        // Altitude final fixa em zero e velocidades finais limitadas
        Xt[inst.T][2].setLB(0);
        Xt[inst.T][2].setUB(0);

        // Components 3 and 4 must end within ±10, and component 5 only within [-1, 0].
        Xt[inst.T][3].setLB( -10);
        Xt[inst.T][3].setUB(  10);

        Xt[inst.T][4].setLB( -10);
        Xt[inst.T][4].setUB(  10);

        Xt[inst.T][5].setLB(-1);
        Xt[inst.T][5].setUB( 0);
    }

    private void addRiskCollisionSide() throws Exception {
        
        int qtdZonasColidiveis = inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1];

        // Restrição (13)
        for (int t = 0; t < inst.T + 1; t++) {
            for (int j = 0; j < qtdZonasColidiveis; j++) {
                for (int i = 0; i < Zjti[j][t].length; i++) {

                    // sqrt(2·σ²) equals sqrt(2)·σ for σ = SigmaO(t).
                    double uncertainty = Math.sqrt(2 * Math.pow(inst.SigmaO(t), 2));
                    IloNumExpr c = cpx.RiskAllocation(δOjt[j][t], uncertainty, inst.DELTA,  N, "RiskAllocO");

                    IloNumExpr exp = null;
                    for (int k = 0; k < 2; k++) {
                        exp = cpx.SumProd(exp, - inst.aji[0][j][i][k], Xt[t][k]);
                    }
                    
                    exp = cpx.sum(exp, inst.bji[0][j][i]);
                    exp = cpx.sum(exp, c);

                    // Versão clássica (fixo)
                    exp = cpx.SumProd(exp, BIG_M, Zjti[j][t][i]);
                    cpx.addLe(exp, BIG_M);
                }
            }
        }

        // Restrição (14)
        for (int j = 0; j < qtdZonasColidiveis; j++) {
            for (int t = 0; t < inst.T + 1; t++) {
                for (int i = 0; i < Zjti[j][t].length; i++) {
                    for (int l = 0; l < Zjti[j][t].length; l++) {
                        // t > 0 is required because the rows compare with step t-1, and pairs with
                        // i == l are skipped.
                        if(t > 0 && i != l){
                            
                            // Together the four sign patterns force Ajtil[j][t][i][l] ≥ 1 whenever
                            // edges i and l both change selection between t-1 and t. For example,
                            // Z_i going 0→1 while Z_l goes 1→0 makes the second row 1 + 1 - A ≤ 1,
                            // so A ≥ 1; if at most one of them changes, every row holds with A =
                            // 0.
                            IloNumExpr exp = cpx.sum(cpx.prod( 1, Zjti[j][t][i]), 
                                                     cpx.prod(-1, Zjti[j][t - 1][i]),
                                                     cpx.prod( 1, Zjti[j][t][l]), 
                                                     cpx.prod(-1, Zjti[j][t - 1][l]),
                                                     cpx.prod(-1., Ajtil[j][t][i][l]));
                            cpx.addLe(exp, 1);
                            exp = cpx.sum(cpx.prod( 1, Zjti[j][t][i]), 
                                          cpx.prod(-1, Zjti[j][t - 1][i]),
                                          cpx.prod(-1, Zjti[j][t][l]), 
                                          cpx.prod( 1, Zjti[j][t - 1][l]),
                                          cpx.prod(-1., Ajtil[j][t][i][l]));
                            cpx.addLe(exp, 1);
                            exp = cpx.sum(cpx.prod(-1, Zjti[j][t][i]), 
                                          cpx.prod( 1, Zjti[j][t - 1][i]),
                                          cpx.prod( 1, Zjti[j][t][l]), 
                                         cpx.prod(-1, Zjti[j][t - 1][l]),
                                         cpx.prod(-1., Ajtil[j][t][i][l]));
                            cpx.addLe(exp, 1);
                            exp = cpx.sum(cpx.prod(-1, Zjti[j][t][i]), 
                                         cpx.prod( 1, Zjti[j][t - 1][i]),
                                         cpx.prod(-1, Zjti[j][t][l]), 
                                         cpx.prod( 1, Zjti[j][t - 1][l]),
                                         cpx.prod(-1., Ajtil[j][t][i][l]));
                            cpx.addLe(exp, 1);
                        }
                    }
                }
            }
        }

        // Restrição (15)
        for (int j = 0; j < qtdZonasColidiveis; j++) {
            for (int t = 0; t < inst.T + 1; t++) {
                // Starts from minus the expression cpx.Not builds from Yjt[j][t]; (15) then
                // requires Σ Z - Σ A minus that expression to be non-negative.
                IloNumExpr sum = cpx.prod(-1, cpx.Not("Yjt", Yjt[j][t]));
                for (int i = 0; i < Zjti[j][t].length; i++) {
                    sum = cpx.SumProd(sum, 1, Zjti[j][t][i]);
                }

                for (int i = 0; i < Zjti[j][t].length; i++) {
                    for (int l = 0; l < Zjti[j][t].length; l++) {
                        sum = cpx.SumProd(sum, -1, Ajtil[j][t][i][l]);
                    }
                }
                cpx.addGe(sum, 0);
            }
        }
    }

    private void addRiskCollisionTop() throws Exception {
        int qtdZonasColidiveis = inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1];

        // Risco de colisão topo
        for (int j = 0; j < qtdZonasColidiveis; j++) {
            // Limitante ao tempo máximo do planejamento
            for (int t = 0; t < inst.T + 1; t++) {
                // For each step there is one expression a·(x,y) - b per edge i, and the whole
                // array is passed to addIF_Le_Them_Y with Yjt[j][t].
                IloNumExpr[] vet = new IloNumExpr[inst.poly[0][j].length];
                for (int i = 0; i < vet.length; i++) {
                    vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][0], Xt[t][0]);
                    vet[i] = cpx.SumProd(vet[i], inst.aji[0][j][i][1], Xt[t][1]);
                    vet[i] = cpx.sum(vet[i], -inst.bji[0][j][i]);
                }
                cpx.addIF_Le_Them_Y("Yjt", Yjt[j][t], vet);
            }
        }

        // Risco de colisão topo
        for (int j = 0; j < qtdZonasColidiveis; j++) {
            // Limitante ao tempo máximo do planejamento
            for (int t = 0; t < inst.T + 1; t++) {
                // The altitude expression Xt[t][2] - hj - c, with c built from δIjt and spread
                // sqrt(2)·SigmaI(t), is passed to addIF_Y_Them_Ge with the same Yjt[j][t].
                IloNumExpr c = cpx.RiskAllocation(δIjt[j][t], Math.sqrt(2)*inst.SigmaI(t), inst.DELTA,  N, "RiskAllocI");
                IloNumExpr exp = cpx.sum(Xt[t][2], -inst.hj[j]);
                exp = cpx.sum(exp, cpx.prod(-1,c));
                cpx.addIF_Y_Them_Ge("Yjt", Yjt[j][t], exp);
            }
        }
    }

    private void addRiskSaturationControl() throws Exception {
        for (int t = 0; t < inst.T; t++) {
            for (int i = 0; i < SIZE_STATES; i++) {
                IloNumExpr exp = null;
                // For each control step and each row i of ai, -a_i·U + b_i must not exceed the
                // risk term built from δUit[i][t].
                IloNumExpr c = cpx.RiskAllocation(δUit[i][t], Math.sqrt(2*inst.SigmaU), inst.DELTA,  N, "RiskAllocU");
                for (int j = 0; j < SIZE_CONTROL; j++) {
                    exp = cpx.SumProd(exp, -inst.ai[i][j], Ut[t][j]);
                }
                exp = cpx.sum(exp, inst.bi[i]);
                cpx.addLe(exp, c);
            }
        }
    }

    private void addBoundsRiskCollision() throws Exception {
        
        int qtdZonasColidiveis = inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1];

        // All deltas go into one expression, so every region, step, saturation row and bonus entry
        // shares the single budget inst.DELTA; for example, DELTA = 0.01 split over 100 deltas
        // averages 0.0001 each.
        IloNumExpr sumExp = null;
        for (int t = 0; t < inst.T + 1; t++) {
            for (int j = 0; j < qtdZonasColidiveis; j++) {
                sumExp = cpx.SumProd(sumExp, 1, δIjt[j][t]);
            }
            for (int j = 0; j < qtdZonasColidiveis; j++) {
                sumExp = cpx.SumProd(sumExp, 1, δOjt[j][t]);
            }
            // Saturation deltas exist only for steps 0..T-1, hence the same guard as in the
            // callback.
            for (int i = 0; i < SIZE_STATES && t < inst.T; i++) {
                sumExp = cpx.SumProd(sumExp, 1, δUit[i][t]);
            }
        }
        for (int j = 0; j < inst.SIZE_REGIONS[2]; j++) {
            sumExp = cpx.SumProd(sumExp, 1, δPji[j]);
        }
        cpx.addLe(sumExp, inst.DELTA);
    }

    private void addConstraintsInterval() throws Exception {

        // Intervalo de controle
        for (int t = 0; t < inst.T; t++) {
            for (int i = 0; i < SIZE_CONTROL; i++) {
                // Each control component stays in [A_MIN[i], A_MAX[i]] at every step.
                Ut[t][i].setLB(inst.A_MIN[i]);
                Ut[t][i].setUB(inst.A_MAX[i]);
            }
        }

        // Intervalo de estados
        for (int t = 1; t < inst.T; t++) {
            // Components 3..5 at intermediate steps 1..T-1 map to V_MIN/V_MAX indexes 0..2; step 0
            // is fixed by X0 and step T is bounded in addWaypoints.
            for (int i = 3; i < SIZE_STATES; i++) {
                Xt[t][i].setLB(inst.V_MIN[i - 3]);
                Xt[t][i].setUB(inst.V_MAX[i - 3]);
            }
        }
    }

    @Override
    public void results(LinkerResults link) throws Exception {
        super.results(link); // Obrigatótio

        // Recover variables
        double[][] vetXt = cpx.getValues(Xt);
        double[][] vetUt = cpx.getValues(Ut);

        double[] vetPj  = cpx.getValues(Pj);

        // Get
        double[] vetDHIt = new double[inst.T + 1];
        double[] vetDHOt = new double[inst.T + 1];
        // Per-step risk sums: inner and outer cover T+1 steps, while saturation covers T steps.
        double[] vetDHUt = new double[inst.T];

        // Soma todos os valores de risco com base nas variáveis delta
        double risco_total = 0D;
        int qtdZonasColidiveis = inst.SIZE_REGIONS[0] + inst.SIZE_REGIONS[1];
        for (int t = 0; t < inst.T + 1; t++) {
            for (int j = 0; j < qtdZonasColidiveis; j++) {
                vetDHIt[t] += cpx.getValue(δIjt[j][t]);
            }
            risco_total += vetDHIt[t];

            for (int j = 0; j < qtdZonasColidiveis; j++) {
                vetDHOt[t] += cpx.getValue(δOjt[j][t]);
            }
            risco_total += vetDHOt[t];

            for (int i = 0; i < SIZE_STATES && t < inst.T; i++) {
                vetDHUt[t] += cpx.getValue(δUit[i][t]);
            }
            // Saturation risk is added only for t < T, matching the length of vetDHUt.
            if (t < inst.T) {
                risco_total += vetDHUt[t];
            }
        }

        System.out.printf("Risco total = %g\nDelta = %g\n", risco_total, inst.DELTA);
        for (int t = 0; t < inst.T + 1; t++) {
            // Each line prints the step, its inner and outer risk, all Pj values (identical on
            // every line), the six states and, except at the last step, the three controls.
            System.out.printf("[%2d][%10.8f %10.8f][", t, vetDHIt[t], vetDHOt[t]);
            for (int j = 0; j < inst.SIZE_REGIONS[2]; j++) {
                System.out.printf("%2.4f ", vetPj[j]);
            }
            System.out.print("][");
            for (int j = 0; j < SIZE_STATES; j++) {
                System.out.printf("%8.2f ", vetXt[t][j]);
            }
            if (t < inst.T) {
                System.out.print("][");
                for (int j = 0; j < SIZE_CONTROL; j++) {
                    System.out.printf("%8.2f ", vetUt[t][j]);
                }
            }
            System.out.print("]\n");
        }
        inst.file.save("sol_" + inst.FILE_MAP.getName());
        inst.file.saveGif();

        // Writes only the state trajectory to a text file.
        saveRouteFinal(vetXt);
    }

    // Grava a rota final (x, y, z) em ./output/route.txt
    private void saveRouteFinal(double[][] vetXt) {
        PrintStream output = null;
        try {
            // If the file cannot be created, FileNotFoundException is logged and no route is
            // written.
            output = new PrintStream(new File("./output" + "/" + "route.txt"));

            String strZ;
            for (int t = 0; t < inst.T + 1; t++) {
                // The casts truncate x and y toward zero; for example, 12.9 becomes 12 and -3.7
                // becomes -3.
                output.printf("%d,", (int) vetXt[t][0]); // X (m)
                output.printf("%d,", (int) vetXt[t][1]); // Y (m)

                double z = vetXt[t][2];
                // String.format uses the default locale, which may write a decimal comma; the
                // replace keeps a dot, so 1,2500 becomes 1.2500.
                strZ = String.format("%.4f", z).replace(",", ".");
                output.printf("%s\n", strZ); // z
            }

        } catch (FileNotFoundException ex) {
            Logger.getLogger(UAVFullV2.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The null check covers the case where the constructor threw before output was
            // assigned.
            if (output != null) {
                output.close();
            }
        }
    }
}
