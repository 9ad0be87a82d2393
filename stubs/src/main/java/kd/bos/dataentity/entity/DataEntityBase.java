// Host platform stand-in: base of data entities (primary key access).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
