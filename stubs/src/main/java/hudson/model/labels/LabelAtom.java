/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model.labels;

import hudson.model.Label;

/** A single label word of an agent. */
public class LabelAtom extends Label {

    public LabelAtom(String name) {
        super(name);
    }
}
