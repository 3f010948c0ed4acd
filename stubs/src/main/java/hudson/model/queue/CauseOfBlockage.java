/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model.queue;

import org.jvnet.localizer.Localizable;

/** Why a queued build cannot start. */
public abstract class CauseOfBlockage {

    public abstract String getShortDescription();

    /** Returns a cause whose description is the text of {@code message}. */
    public static CauseOfBlockage fromMessage(Localizable message) {
        return new CauseOfBlockage() {
            @Override
            public String getShortDescription() {
                return message.toString();
            }
        };
    }
}
