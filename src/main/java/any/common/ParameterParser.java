package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the values the host gave a collector and checks them against its parameters.
 */
public class ParameterParser {

    private final CollectorV2 collector;

    public ParameterParser(CollectorV2 collector) {
        this.collector = collector;
    }

    /**
     * Returns a Vector of values per parameter name: blank values are dropped, a parameter with no
     * value gets its default (or stays empty without one), and BOOLEAN values become Booleans.
     */
    public Hashtable parseParameters(CollectorParameter[] parameters) throws ParseException {
        Hashtable result = new Hashtable();
        for (int i = 0; i < parameters.length; i++) {
            CollectorParameter parameter = parameters[i];
            Vector given = collector.getParameterValues(parameter.name);
            Vector values = new Vector();
            for (int j = 0; j < given.size(); j++) {
                String value = (String) given.elementAt(j);
                if (value != null && value.trim().length() > 0) {
                    values.addElement(parameter.type == CollectorParameter.BOOLEAN
                            ? parseBoolean(parameter.name, value.trim()) : value);
                }
            }
            if (parameter.maxValues > 0 && values.size() > parameter.maxValues) {
                throw new ParseException("Parameter " + parameter.name + " takes at most " + parameter.maxValues + " values");
            }
            if (values.size() < parameter.minValues) {
                throw new ParseException("Parameter " + parameter.name + " needs at least " + parameter.minValues + " values");
            }
            if (values.isEmpty() && parameter.defaultValue != null) {
                values.addElement(parameter.defaultValue);
            }
            result.put(parameter.name, values);
        }
        return result;
    }

    private Boolean parseBoolean(String name, String value) throws ParseException {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value);
        }
        throw new ParseException("Parameter " + name + " is no boolean: " + value);
    }
}
