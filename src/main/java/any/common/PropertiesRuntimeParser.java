package any.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs a script and reads its output as nodes: a line [name] opens a node, and each key=value
 * line after it is one of its properties. Lines before the first node are passed over.
 */
public class PropertiesRuntimeParser {

    private final ScriptRuntime scriptRuntime;
    private final ArrayList nodes = new ArrayList();

    public PropertiesRuntimeParser(ScriptRuntime scriptRuntime) {
        this.scriptRuntime = scriptRuntime;
    }

    public void runAndParse() throws CollectorException {
        try {
            scriptRuntime.run();
        } catch (IOException e) {
            throw new CollectorException("HCVHC0012E", "An error occurred attempting to run the following executable file: {0}.",
                    new Object[] { scriptRuntime.getCommand() }, e);
        }
        nodes.clear();
        Node node = null;
        String[] lines = scriptRuntime.getOutput().split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                node = new Node(line.substring(1, line.length() - 1));
                nodes.add(node);
            } else if (node != null && equals > 0) {
                node.properties.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
    }

    public ScriptRuntime getScriptRuntime() {
        return scriptRuntime;
    }

    /** The script's error output. */
    public String getErrorMessage() {
        return scriptRuntime.getError().trim();
    }

    public ArrayList getNodesWithName(String name) {
        ArrayList found = new ArrayList();
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            Node node = (Node) i.next();
            if (node.name.equals(name)) {
                found.add(node);
            }
        }
        return found;
    }

    public static class Node {

        private final String name;
        private final HashMap properties = new HashMap();

        Node(String name) {
            this.name = name;
        }

        /** The property's value, or null when the node does not have it. */
        public String getProperty(String key) {
            return (String) properties.get(key);
        }
    }
}
