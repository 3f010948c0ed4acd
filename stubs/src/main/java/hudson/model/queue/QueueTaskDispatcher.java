/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model.queue;

import hudson.model.Node;
import hudson.model.Queue;

/** Extension point that the queue asks before it starts a build on an agent. */
public abstract class QueueTaskDispatcher {

    /** Returns why {@code item} cannot start on {@code node}, or null if it can. */
    public abstract CauseOfBlockage canTake(Node node, Queue.BuildableItem item);
}
