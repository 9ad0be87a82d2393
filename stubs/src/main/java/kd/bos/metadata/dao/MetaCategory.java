// Host platform stand-in: kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
