// Host platform stand-in: a wizard container (its current step is kept).
package kd.bos.form.container;

import java.util.Map;

import kd.bos.form.control.Control;

public class Wizard extends Control {
    private Object currentStep;

    public Object getCurrentStep() {
        return currentStep;
    }

    public void setWizardCurrentStep(Map<String, Object> step) {
        this.currentStep = step.get("currentStep");
    }
}
