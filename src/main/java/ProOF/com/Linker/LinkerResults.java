package ProOF.com.Linker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the nodes report at the end of a run, by name, in the order written.
 */
public class LinkerResults {

    /**
     * Insertion order is kept; a repeated name replaces the value but keeps its first position.
     */
    public final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String name, Object value) {
        values.put(name, value);
    }
}
