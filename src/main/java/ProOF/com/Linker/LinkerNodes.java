package ProOF.com.Linker;

import ProOF.com.language.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of one run, each after the nodes its services registered, so that they start first.
 */
public class LinkerNodes {

    private final List<Node> nodes = new ArrayList<>();

    /**
     * Registers node and the nodes its services add, once, and returns it.
     */
    public <T extends Node> T add(T node) throws Exception {
        // contains() compares with equals, so adding the same node again is skipped. services()
        // runs before the add, so the nodes it registers come earlier in the list and start first.
        if (!nodes.contains(node)) {
            node.services(this);
            nodes.add(node);
        }
        return node;
    }

    public void start() throws Exception {
        // Nodes start in list order, dependencies first.
        for (Node node : nodes) {
            node.start();
        }
    }

    public void results(LinkerResults link) throws Exception {
        for (Node node : nodes) {
            node.results(link);
        }
    }
}
