// A stand-in for the platform's DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// A materialized result: the rows are read when the query runs.
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> fieldNames;
    private final List<Row> rows;

    public DataSet(List<String> fieldNames, List<Row> rows) {
        this.fieldNames = fieldNames;
        this.rows = rows;
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fieldNames, all);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
