/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

/** A label expression that selects agents. */
public class Label {

    private final String expression;

    public Label(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public String getDisplayName() {
        return expression;
    }
}
