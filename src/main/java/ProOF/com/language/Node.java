package ProOF.com.language;

import ProOF.com.Linker.LinkerNodes;
import ProOF.com.Linker.LinkerResults;

import java.io.File;

/**
 * Base of every node: it names itself, registers the nodes it uses (services), starts, and writes
 * its results.
 */
public abstract class Node {

    /**
     * The instance folder of the current run; the start sets it.
     */
    public static File job;

    public abstract String name();

    /**
     * By default a node uses no other nodes.
     */
    public void services(LinkerNodes link) throws Exception {
    }

    public void start() throws Exception {
    }

    public void results(LinkerResults link) throws Exception {
    }
}
