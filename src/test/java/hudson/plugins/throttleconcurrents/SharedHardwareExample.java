/*
 * Runs the throttle outside Jenkins's queue with four agents on two shared machines, one category
 * that caps win10 at 8 weight units and win11 at 24, and ten queued builds of one job. dispatch()
 * offers each waiting build to the agents in list order and asks every registered
 * QueueTaskDispatcher, so the throttle decides through the same canTake path the queue uses.
 * Ending two builds and dispatching again shows the freed weight being used again.
 */
package hudson.plugins.throttleconcurrents;

import hudson.ExtensionList;
import hudson.model.Executor;
import hudson.model.Job;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.queue.CauseOfBlockage;
import hudson.model.queue.QueueTaskDispatcher;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineCapacityPair;
import hudson.plugins.throttleconcurrents.ThrottleGlobalConfiguration.ThrottleCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jenkins.model.Jenkins;

/**
 * Example: plays Jenkins's part for the agents of the {@link SharedHardwareThrottleManager}
 * Javadoc example and prints how the queue dispatches the builds of a throttled job.
 */
public final class SharedHardwareExample {

    /**
     * Builds still waiting, in queue order; dispatch removes each one it starts.
     */
    private static final List<Queue.BuildableItem> QUEUE = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        List<Node> nodes = Jenkins.get().getNodes();
        Node win10 = new Node("agent-win10-1", 2, "THROTTLE_SHARED_HARDWARE=win10");
        Node heavy = new Node("agent-win10-heavy", 2, "THROTTLE_SHARED_HARDWARE=win10:4");
        // List order decides placement. With weights 1, 1, 4 and 1, the first pass fills
        // agent-win10-1 and agent-win10-2 (4 units), puts one build on agent-win10-heavy (8 of 8),
        // then two on agent-win11-1, so builds 8 to 10 wait on win10.
        nodes.addAll(List.of(win10, new Node("agent-win10-2", 2, "THROTTLE_SHARED_HARDWARE=win10"), heavy,
                new Node("agent-win11-1", 2, "THROTTLE_SHARED_HARDWARE=win11")));
        ThrottleGlobalConfiguration.get().setCategories(List.of(new ThrottleCategory("shared-hardware",
                new SharedHardwareThrottleManager("", "", List.of(new MachineCapacityPair("win10", 8),
                        new MachineCapacityPair("win11", 24)), 0))));
        Job<?, ?> job = new Job<>("windows-build");
        job.addProperty(new ThrottleJobProperty("shared-hardware"));
        for (int i = 0; i < 10; i++) {
            QUEUE.add(new Queue.BuildableItem(job));
        }
        dispatch();
        System.out.println("-- a build ends on agent-win10-heavy and one on agent-win10-1");
        // Frees 4 + 1 units and leaves 3 of 8 on win10. The next pass starts one build on
        // agent-win10-1 (4 units) and one on agent-win10-heavy (8 units), and the last build waits
        // again.
        heavy.toComputer().getAllExecutors().get(0).interrupt();
        win10.toComputer().getAllExecutors().get(0).interrupt();
        dispatch();
    }

    /**
     * Starts each waiting build on the first agent with a free executor that no dispatcher
     * blocks, as the queue does; else the build keeps waiting.
     */
    private static void dispatch() {
        for (Iterator<Queue.BuildableItem> waiting = QUEUE.iterator(); waiting.hasNext();) {
            Queue.BuildableItem item = waiting.next();
            // Kept when no agent has a free executor. A blocking agent replaces it with its own
            // cause, and a start clears it so nothing is printed.
            String cause = "Waiting for next available executor";
            for (Node node : Jenkins.get().getNodes()) {
                Executor free = node.toComputer().getAllExecutors().stream().filter(e -> !e.isBusy())
                        .findFirst().orElse(null);
                if (free == null) {
                    continue;
                }
                // The first non-null cause from any dispatcher blocks this agent, as in the queue.
                CauseOfBlockage blocked = ExtensionList.lookup(QueueTaskDispatcher.class).stream()
                        .map(d -> d.canTake(node, item)).filter(Objects::nonNull).findFirst().orElse(null);
                if (blocked == null) {
                    Run<?, ?> build = (Run<?, ?>) item.task.createExecutable();
                    free.start(build);
                    System.out.println("started " + build.getFullDisplayName() + " on " + node.getDisplayName());
                    // Removed through the iterator so the loop over QUEUE can go on.
                    waiting.remove();
                    cause = null;
                    break;
                }
                cause = blocked.getShortDescription();
            }
            if (cause != null) {
                System.out.println("waiting: " + item.task.getFullDisplayName() + ": " + cause);
            }
        }
    }
}
