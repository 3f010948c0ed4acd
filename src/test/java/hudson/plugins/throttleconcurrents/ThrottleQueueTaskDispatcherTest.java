/*
 * Checks ThrottleQueueTaskDispatcher end to end. A saved category caps shared machine win10 at 2
 * units, two weight-1 agents each run one build, and canTake is asked about a throttled job, jobs
 * that the throttle does not cover and an agent on no machine. It also checks that a refused
 * configuration leaves the saved categories in place, both in memory and on disk.
 */
package hudson.plugins.throttleconcurrents;

import static hudson.plugins.throttleconcurrents.SharedHardwareThrottleManagerTest.agent;
import static hudson.plugins.throttleconcurrents.SharedHardwareThrottleManagerTest.build;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hudson.ExtensionList;
import hudson.model.Descriptor;
import hudson.model.Executor;
import hudson.model.Job;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.queue.QueueTaskDispatcher;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineCapacityPair;
import hudson.plugins.throttleconcurrents.ThrottleGlobalConfiguration.ThrottleCategory;

import java.util.List;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThrottleQueueTaskDispatcherTest {

    /**
     * lookupSingleton fails unless exactly one QueueTaskDispatcher is registered, so this is the
     * throttle's dispatcher.
     */
    private final QueueTaskDispatcher dispatcher = ExtensionList.lookupSingleton(QueueTaskDispatcher.class);

    private final Queue.BuildableItem throttled = new Queue.BuildableItem(job("shared-hardware"));

    private Node agent;

    private Executor running;

    private static Job<?, ?> job(String categoryName) {
        Job<?, ?> job = new Job<>("build-" + categoryName);
        job.addProperty(new ThrottleJobProperty(categoryName));
        return job;
    }

    @BeforeEach
    void fillMachine() throws Exception {
        Jenkins.get().getNodes().clear();
        // setCategories also saves to the Jenkins root directory, which the last test reads back.
        ThrottleGlobalConfiguration.get().setCategories(List.of(new ThrottleCategory("shared-hardware",
                new SharedHardwareThrottleManager("", "", List.of(new MachineCapacityPair("win10", 2)), 0))));
        agent = agent("agent-win10-1", "THROTTLE_SHARED_HARDWARE=win10");
        // Kept so a test can end this build and free 1 of the 2 units.
        running = build(agent);
        build(agent("agent-win10-2", "THROTTLE_SHARED_HARDWARE=win10"));
    }

    @Test
    void throttledBuildWaitsOnFullMachineAndStartsOnceABuildEnds() {
        assertEquals("Waiting because shared machine win10 has 2 of 2 weight units in use.",
                dispatcher.canTake(agent, throttled).getShortDescription());
        running.interrupt();
        // With one build ended, 1 + 1 = 2 units fit again.
        assertNull(dispatcher.canTake(agent, throttled));
    }

    @Test
    void otherTasksAndUnassignedAgentsAreNeverBlocked() {
        assertNull(dispatcher.canTake(agent, new Queue.BuildableItem(new Job<>("plain"))));
        // A category name that is not configured finds no category, so there is no cause.
        assertNull(dispatcher.canTake(agent, new Queue.BuildableItem(job("no-such-category"))));
        // An agent without the machine label is not blocked, even though win10 is full.
        assertNull(dispatcher.canTake(agent("agent-linux", "linux"), throttled));
    }

    @Test
    void invalidCategoryIsRefusedAndSavedCategoriesStay() {
        Descriptor.FormException e = assertThrows(Descriptor.FormException.class,
                () -> ThrottleGlobalConfiguration.get().setCategories(List.of(new ThrottleCategory("bad",
                        new SharedHardwareThrottleManager("KEY", "KEY", List.of(), 0)))));
        assertEquals("The node label key for machine assignment and the node label key for machine max capacity"
                + " must differ (both are \"KEY\").", e.getMessage());
        // Validation throws before the list is replaced, so the category from fillMachine stays.
        assertEquals("shared-hardware", ThrottleGlobalConfiguration.get().getCategories().get(0).getName());
        // A fresh instance loads the saved file, which shows that the refused list was never
        // saved.
        assertEquals("shared-hardware", new ThrottleGlobalConfiguration().getCategory("shared-hardware").getName());
    }
}
