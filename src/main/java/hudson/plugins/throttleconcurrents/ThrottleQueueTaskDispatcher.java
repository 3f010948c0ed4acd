package hudson.plugins.throttleconcurrents;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Job;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.queue.CauseOfBlockage;
import hudson.model.queue.QueueTaskDispatcher;
import hudson.plugins.throttleconcurrents.ThrottleGlobalConfiguration.ThrottleCategory;

/**
 * Asks the shared hardware category of a job whether its build may start on a candidate agent,
 * through {@link SharedHardwareThrottleManager#checkMachineCapacity(Node, Queue.Task)}.
 */
@Extension
public class ThrottleQueueTaskDispatcher extends QueueTaskDispatcher {

    /**
     * Returns why the item cannot start on the node: the cause of the category that the job
     * throttles against, or {@code null} for a task without a category.
     */
    @Override
    @CheckForNull
    public CauseOfBlockage canTake(@NonNull Node node, @NonNull Queue.BuildableItem item) {
        if (item.task instanceof Job<?, ?> job) {
            ThrottleJobProperty property = job.getProperty(ThrottleJobProperty.class);
            if (property != null) {
                ThrottleCategory category = ThrottleGlobalConfiguration.get().getCategory(property.getCategoryName());
                if (category != null) {
                    return category.getSharedHardwareManager().checkMachineCapacity(node, item.task);
                }
            }
        }
        return null;
    }
}
