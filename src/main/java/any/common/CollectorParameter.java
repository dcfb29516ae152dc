package any.common;

import com.ibm.jac.CollectorV2;

/**
 * Describes one parameter of a collector: how many values it takes (a maximum of 0 means any
 * number), their type and the value it has when none is given.
 */
public class CollectorParameter {

    public static final int STRING = 10;
    public static final int BOOLEAN = 11;

    final String name;
    final int minValues;
    final int maxValues;
    final int type;
    final Object defaultValue;

    public CollectorParameter(String name, CollectorV2 collector, int minValues, int maxValues, int type,
            Object defaultValue) {
        this.name = name;
        this.minValues = minValues;
        this.maxValues = maxValues;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
