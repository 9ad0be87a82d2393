// Host platform stand-in: the answer to a confirm box (an OK button answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
