/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

import java.util.ArrayList;
import java.util.List;

/** The running side of a node: its executors. */
public class Computer {

    private final List<Executor> executors = new ArrayList<>();

    public Computer(int numExecutors) {
        for (int i = 0; i < numExecutors; i++) {
            executors.add(new Executor());
        }
    }

    public List<Executor> getAllExecutors() {
        return executors;
    }
}
