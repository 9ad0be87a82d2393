// Host platform stand-in: a data entity (here an OperationResult) to JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DataEntitySerializer {
    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        return JSON.toJSONString(value);
    }
}
