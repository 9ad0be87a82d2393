// Host platform stand-in: a row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    String getString(String name);

    Long getLong(String name);

    BigDecimal getBigDecimal(String name);

    Date getDate(String name);
}
