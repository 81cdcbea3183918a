/*
 * Holds a query result column by column. arColumnNames gives the names, arColumnValues holds one
 * array per column indexed by row, and iRowCount gives the number of rows. Cells are read as text
 * through getAsString, which prefers a per-column formatter, and names map to indexes through a
 * cache that is built lazily. A second constructor parses tab-delimited text whose first line is
 * the header, and toString can render the same layout.
 */
package sellefen.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * SQL-Query-Ergebnis
 */
public class QueryResult implements Serializable {

    private static final long serialVersionUID = 846639810L;

    public String[] arColumnNames = new String[0];
    public Object[] arColumnValues = new Object[0];
    public int iRowCount;

    /**
     * Optional formatters stored at the column indexes. The array or any entry may be null, in
     * which case the raw value is used.
     */
    public transient IArrayFormatter[] arFormatter;

    /**
     * A transient cache that is rebuilt on the first lookup after deserialization or resetIndexes.
     */
    private transient Hashtable htFieldNameToColumnIndex;

    public QueryResult() {}

    public static final String DELIMITER = "\t";

    public String getAsString(String pColumn, int pRow) {
        int index = getColumnIndex(pColumn);
        if(index == -1) {
            // Unknown names fail here with an exception, whereas getColumnIndex returns -1 and
            // getColumn returns null for them.
            throw new RuntimeException("Column not found: " + pColumn);
        }
        return getAsString(index, pRow);
    }

    public String getAsString(int pColumn, int pRow) {
        if(arFormatter != null && arFormatter[pColumn] != null) {
            return arFormatter[pColumn].getStringFromPosition(
                    pRow, arColumnValues[pColumn]);
        }
        else {
            Object value = Array.get(arColumnValues[pColumn], pRow);
            if(value != null) {
                if(value instanceof Double || value instanceof Float) {
                    // Double and Float values are passed to Compiler.formatNumberWithoutGrouping
                    // with 4 as the second argument. Other types use toString, and a null cell
                    // gives null.
                    return Compiler.formatNumberWithoutGrouping(
                            ((Number)value).doubleValue(), 4);
                }
                return value.toString();
            }
            return null;
        }
    }

    public QueryResult(String pQueryResultAsString) {
        if(!Compiler.isSet(pQueryResultAsString)) {
            return;
        }
        String[] rows = Compiler.split(pQueryResultAsString, "\n");
        // The leading carriage return is removed from data rows only; the header at index 0 stays
        // as split.
        for(int i=1; i<rows.length; i++) {
            if(rows[i].startsWith("\r")) {
                rows[i] = rows[i].substring(1);
            }
        }
        arColumnNames = Compiler.split(rows[0], DELIMITER);
        iRowCount = rows.length - 1;
        // All cells are Strings stored as values[column][row]. Cells beyond the header count are
        // dropped, and missing ones stay null. Example: a header split into a and b, with data
        // rows split into 1,2 and 3, gives iRowCount 2, a = [1, 3] and b = [2, null].
        String[][] values = new String[arColumnNames.length][iRowCount];
        for(int i=1; i<rows.length; i++) {
            String[] cells = Compiler.split(rows[i], DELIMITER);
            for(int j=0; j<Math.min(arColumnNames.length, cells.length); j++) {
                values[j][i-1] = cells[j];
            }
        }
        arColumnValues = values;
    }

    public void resetIndexes() {
        // Must be called after arColumnNames changes, because getColumnIndex otherwise keeps
        // answering from the old map.
        htFieldNameToColumnIndex = null;
    }

    public Object getColumn(String pSqlResultFieldName) {
        int fieldIndex = getColumnIndex(pSqlResultFieldName);
        if(fieldIndex > -1) {
            return arColumnValues[fieldIndex];
        }
        return null;
    }

    public int getColumnIndex(String pSqlResultFieldName) {
        if(htFieldNameToColumnIndex == null) {
            // The map is filled in a local variable and assigned only once it is complete. When
            // names repeat, the later index wins.
            synchronized(arColumnNames) {
                if(htFieldNameToColumnIndex == null) {
                    Hashtable fields = new Hashtable();
                    for(int i=0; i<arColumnNames.length; i++) {
                        fields.put(arColumnNames[i], new Integer(i));
                    }
                    htFieldNameToColumnIndex = fields;
                }
            }
        }
        Integer fieldIndex = (Integer) htFieldNameToColumnIndex.get(
                pSqlResultFieldName);
        return fieldIndex == null ? -1 : fieldIndex.intValue();
    }

    public String toString() {
        String s = Compiler.getSimpleClassName(getClass()) + " (" +
                iRowCount + " records)";
        // The column dump is added only when Compiler.byDebugDepth exceeds 1; otherwise only the
        // class name and row count are returned.
        if(Compiler.byDebugDepth > 1) {
            try {
                StringBuilder buf = new StringBuilder();
                if(arColumnNames != null) {
                    for(int i=0; i<arColumnNames.length; i++) {
                        buf.append((i > 0 ? DELIMITER : "") + arColumnNames[i]);
                    }
                }
                if(arColumnValues != null) {
                    for(int i=0; i<iRowCount; i++) {
                        buf.append(
                                Compiler.NEW_LINE);
                        for(int j=0; j<arColumnNames.length; j++) {
                            buf.append(
                                    (j > 0 ? DELIMITER : "") +
                                    Compiler.replace(getAsString(j, i), DELIMITER, " "));
                        }
                    }
                }
                s += Compiler.NEW_LINE + buf.toString();
            }
            catch(Exception ex) {
                // On an exception the dump is dropped and only the summary line is returned.
                HandledException.onException(ex);
            }
        }
        return s;
    }

}
