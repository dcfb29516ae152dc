/*
 * Stand-in for the collection host's CollectorV2: the tables a collector describes, the
 * parameter values the host hands it, and executeV2(), which the host runs.
 */
package com.ibm.jac;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public abstract class CollectorV2 extends Collector {

    private final Hashtable parameterValues = new Hashtable();

    public abstract CollectorTable[] getTables();

    public abstract Message[] executeV2();

    /** The host's side: a name given several times keeps each value. */
    public void addParameterValue(String name, String value) {
        if (!parameterValues.containsKey(name)) {
            parameterValues.put(name, new Vector());
        }
        ((Vector) parameterValues.get(name)).addElement(value);
    }

    /** A copy of the values given for the name, an empty Vector when none were given. */
    public Vector getParameterValues(String name) {
        Vector values = (Vector) parameterValues.get(name);
        return values == null ? new Vector() : new Vector(values);
    }

    public static class CollectorTable {

        private final String name;
        private final Vector columns = new Vector();

        public CollectorTable(String name) {
            this.name = name;
        }

        public void addColumn(Column column) {
            columns.addElement(column);
        }

        public Vector getColumns() {
            return columns;
        }

        public static class Column {

            private final String name;
            private final int type;
            private final int size;

            public Column(String name, int type, int size) {
                this.name = name;
                this.type = type;
                this.size = size;
            }

            public static Column createStringColumn(String name, int size) {
                return new Column(name, Types.VARCHAR, size);
            }

            public static Column createIntegerColumn(String name) {
                return new Column(name, Types.INTEGER, 0);
            }

            public String getName() {
                return name;
            }
        }
    }
}
