// Host platform stand-in: the status a bill is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
