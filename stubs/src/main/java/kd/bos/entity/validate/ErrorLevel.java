// Host platform stand-in: level of an operation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
