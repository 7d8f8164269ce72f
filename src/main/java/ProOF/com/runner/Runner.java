/*
 * Reads two arguments, picks the CPLEX method whose name equals the first, points Node.job at the
 * instance folder, then links, starts and solves the method's nodes and prints each result as name
 * = value. The steps must keep this order: the instance reads config.txt and map.txt from Node.job
 * when it starts, and the model reads the loaded instance when it is built.
 */
package ProOF.com.runner;

import ProOF.apl.jeezzz.auv.v02.AUVFullV2;
import ProOF.apl.jeezzz.auv.v03.AUVFullV3;
import ProOF.apl.jeezzz.auv.v04.AUVFullV4;
import ProOF.apl.jeezzz.auv.v05.AUVFullV10_modificadaV5;
import ProOF.apl.jeezzz.auv.v05.AUVFullV5_modelo13;
import ProOF.apl.jeezzz.method.exact.UAVFullV2;
import ProOF.com.Linker.LinkerNodes;
import ProOF.com.Linker.LinkerResults;
import ProOF.com.language.Node;
import ProOF.cplex.CplexFull;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Runner &lt;method&gt; &lt;instance folder&gt;. It links the method's nodes, starts
 * them (the instance loads its files), builds and solves the model, and prints the results.
 */
public class Runner {

    /**
     * A run on this machine: the images go to the working directory.
     */
    public static boolean LOCAL = true;

    public static void main(String[] args) throws Exception {
        try {
            LinkerResults results = run(args);
            for (var value : results.values.entrySet()) {
                System.out.println(value.getKey() + " = " + value.getValue());
            }
        } catch (IllegalArgumentException | IllegalStateException | FileNotFoundException ex) {
            System.err.println("Runner: " + ex.getMessage());
            System.exit(1);
        }
    }

    public static LinkerResults run(String... args) throws Exception {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: Runner <method> <instance folder>");
        }
        CplexFull model = null;
        List<String> names = new ArrayList<>();
        // Every candidate is built, each with its own ProOFCplex, so that all names can be listed
        // in the error; if two names match, the later one wins.
        for (CplexFull method : new CplexFull[]{new AUVFullV2(), new AUVFullV3(), new AUVFullV4(),
                new AUVFullV10_modificadaV5(), new AUVFullV5_modelo13(), new UAVFullV2()}) {
            names.add(method.name());
            if (method.name().equals(args[0])) {
                model = method;
            }
        }
        if (model == null) {
            throw new IllegalArgumentException("unknown method " + args[0] + "; the methods are " + names);
        }
        Node.job = new File(args[1]);
        LinkerNodes link = new LinkerNodes();
        // The model's services register the instance first, so start loads the files before solve
        // builds the model.
        link.add(model);
        link.start();
        model.solve();
        LinkerResults results = new LinkerResults();
        link.results(results);
        return results;
    }
}
