// Replacement of the maker's shared library: stop watch timing named steps and logging a summary.
package kd.tmc.fbp.common.compare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StopWatchWithSummary {

    private static final Log logger = LogFactory.getLog(StopWatchWithSummary.class);

    private final List<String> steps = new ArrayList<>();
    private String step;
    private long stepStart;

    public static StopWatchWithSummary createUnstarted() {
        return new StopWatchWithSummary();
    }

    public void start(String name) {
        step = name;
        stepStart = System.nanoTime();
    }

    /** Ends the running step and starts the next one. */
    public void nextStep(String name) {
        stop();
        start(name);
    }

    public void stop() {
        if (step != null) {
            steps.add(step + ": " + (System.nanoTime() - stepStart) / 1000000 + " ms");
            step = null;
        }
    }

    public void printSummary() {
        logger.info(String.join("\n", steps));
    }
}
