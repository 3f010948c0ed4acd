/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

import hudson.model.labels.LabelAtom;

import java.util.LinkedHashSet;
import java.util.Set;

/** An agent: a name, its whitespace-separated label words and its executors. */
public class Node {

    private final String name;
    private final String labelString;
    private final Computer computer;

    public Node(String name, int numExecutors, String labelString) {
        this.name = name;
        this.labelString = labelString;
        this.computer = new Computer(numExecutors);
    }

    public String getDisplayName() {
        return name;
    }

    /** Returns one label atom per word of the label string, in order. */
    public Set<LabelAtom> getAssignedLabels() {
        Set<LabelAtom> labels = new LinkedHashSet<>();
        for (String word : labelString.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                labels.add(new LabelAtom(word));
            }
        }
        return labels;
    }

    public Computer toComputer() {
        return computer;
    }
}
