// Host platform stand-in: confirm box kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
