// Host platform stand-in: options of DataEntitySerializer (none changes its output here).
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    public void setIncludeComplexProperty(boolean includeComplexProperty) {
    }
}
