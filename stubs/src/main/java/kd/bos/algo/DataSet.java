// Host platform stand-in: a query result read row by row; copy/select/groupBy make further queries on it.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();

    DataSet copy();

    /** A select list over this set's columns (aliases and case expressions as in entity queries). */
    DataSet select(String fields);

    GroupbyDataSet groupBy(String[] fields);
}
