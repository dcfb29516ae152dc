/*
 * Stand-in for the collection host's Message: one table's name and its data vector, a header
 * row of column names followed by the rows.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {

    private final String table;
    private final Vector dataVector = new Vector();

    public Message(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public Vector getDataVector() {
        return dataVector;
    }

    /** The table name, then each row with its values separated by " | ". */
    public String toString() {
        StringBuffer text = new StringBuffer(table);
        for (int i = 0; i < dataVector.size(); i++) {
            Object[] row = (Object[]) dataVector.elementAt(i);
            text.append("\n ");
            for (int j = 0; j < row.length; j++) {
                text.append(j == 0 ? " " : " | ").append(row[j]);
            }
        }
        return text.toString();
    }
}
