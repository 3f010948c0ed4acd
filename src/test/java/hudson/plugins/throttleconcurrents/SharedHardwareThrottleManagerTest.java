/*
 * Checks how SharedHardwareThrottleManager turns agent labels, declared machine capacities,
 * capacity providers and the fallback factor into a machine's maximum weight, and when
 * checkMachineCapacity blocks an agent. Each test adds agents to the Jenkins node list through
 * agent() and fills executors through build(). The expected messages show that the weight in use
 * on a machine is the sum of the weights of its agents' busy executors.
 */
package hudson.plugins.throttleconcurrents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.Executor;
import hudson.model.Job;
import hudson.model.Node;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineCapacityPair;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineCapacityProvider;
import hudson.plugins.throttleconcurrents.SharedHardwareThrottleManager.MachineInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SharedHardwareThrottleManagerTest {

    /**
     * Source of every build that build() starts.
     */
    private static final Job<?, ?> JOB = new Job<>("job");

    @BeforeEach
    void removeAgents() {
        // The node list is shared by all tests, so agents left from an earlier test would add
        // weight to the same machine names.
        Jenkins.get().getNodes().clear();
    }

    /** Adds an agent to Jenkins. */
    static Node agent(String name, String labels) {
        // Two executors each, so a test can put two builds on one agent.
        Node node = new Node(name, 2, labels);
        Jenkins.get().getNodes().add(node);
        return node;
    }

    /** Starts a build on a free executor of the agent. */
    static Executor build(Node node) {
        for (Executor executor : node.toComputer().getAllExecutors()) {
            if (!executor.isBusy()) {
                executor.start(JOB.createExecutable());
                return executor;
            }
        }
        // Both executors are busy: the test asked for more builds than the agent holds.
        throw new IllegalStateException("no free executor on " + node.getDisplayName());
    }

    private static SharedHardwareThrottleManager manager(int fallbackCapacityFactor, MachineCapacityPair... pairs) {
        return new SharedHardwareThrottleManager("", "", List.of(pairs), fallbackCapacityFactor);
    }

    @Test
    void workedExampleBlocksOnceRemainingWeightIsLessThanAgentWeight() {
        Node one = agent("agent-win10-1", "THROTTLE_SHARED_HARDWARE=win10");
        Node two = agent("agent-win10-2", "THROTTLE_SHARED_HARDWARE=win10");
        Node heavy = agent("agent-win10-heavy", "THROTTLE_SHARED_HARDWARE=win10:4");
        Node win11 = agent("agent-win11-1", "THROTTLE_SHARED_HARDWARE=win11");
        SharedHardwareThrottleManager manager = manager(0, new MachineCapacityPair("win10", 8),
                new MachineCapacityPair("win11", 24));
        // After these three builds win10 has 1 + 1 + 4 = 6 of 8 units in use. agent-win10-1 still
        // fits (6 + 1 = 7), but agent-win10-heavy does not (6 + 4 = 10).
        build(one);
        build(two);
        build(heavy);

        assertNull(manager.checkMachineCapacity(one));
        assertEquals("Waiting because shared machine win10 has 6 of 8 weight units in use.",
                manager.checkMachineCapacity(heavy).getShortDescription());
        build(one);
        // At 8 of 8 even a weight-1 agent no longer fits, while win11 is its own machine with 0 of
        // 24 in use.
        build(two);
        assertEquals("Waiting because shared machine win10 has 8 of 8 weight units in use.",
                manager.checkMachineCapacity(two).getShortDescription());
        assertNull(manager.checkMachineCapacity(win11));
    }

    @Test
    void providersAndDeclaredCapacitiesGiveTheLowestValue() {
        Node heavy = agent("agent-win10-heavy", "THROTTLE_SHARED_HARDWARE=win10:4 THROTTLE_SHARED_HARDWARE_MAX=win10:9");
        List<MachineCapacityProvider> providers = ExtensionList.lookup(MachineCapacityProvider.class);
        List<MachineCapacityProvider> added = new ArrayList<>(List.of(machine -> -1, machine -> 6, machine -> 5));
        // lookup returns the same list on every call, so these providers stay registered until the
        // finally block removes them.
        providers.addAll(added);
        try {
            // Declared 8, label maximum 9 and providers -1, 6 and 5 give 5: the lowest value wins,
            // and -1 is not taken as the lowest.
            assertEquals(5, manager(0, new MachineCapacityPair("win10", 8)).getMaxCapacity("win10"));
            // Declared capacity wins over the label maximum and is not raised to the heaviest agent.
            assertEquals(2, manager(0, new MachineCapacityPair("win10", 2)).getMaxCapacity("win10"));
            // A provider reporting 0 leaves the machine no room; it does not lift the cap.
            MachineCapacityProvider none = machine -> 0;
            // Tracked before registering so the finally block removes it too.
            added.add(none);
            providers.add(none);
            SharedHardwareThrottleManager manager = manager(0, new MachineCapacityPair("win10", 8));
            assertEquals(0, manager.getMaxCapacity("win10"));
            // Nothing runs, yet agent-win10-heavy is refused because its weight 4 exceeds the 0
            // left.
            assertEquals("Waiting because shared machine win10 has 0 of 0 weight units in use.",
                    manager.checkMachineCapacity(heavy).getShortDescription());
        } finally {
            providers.removeAll(added);
        }
    }

    @Test
    void labelMaximaGiveTheLowestAndWarnOnlyWhenTheyDiffer() {
        List<LogRecord> warnings = new ArrayList<>();
        // Collects only WARNING records from the manager's logger.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) {
                    warnings.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(SharedHardwareThrottleManager.class.getName());
        logger.addHandler(handler);
        try {
            agent("agent-a", "THROTTLE_SHARED_HARDWARE=win10 THROTTLE_SHARED_HARDWARE_MAX=win10:8");
            agent("agent-b", "THROTTLE_SHARED_HARDWARE=win10 THROTTLE_SHARED_HARDWARE_MAX=win10:8");
            // Two equal label maxima of 8 give 8 without a warning.
            assertEquals(8, manager(0).getMaxCapacity("win10"));
            assertEquals(List.of(), warnings);

            agent("agent-c", "THROTTLE_SHARED_HARDWARE=win10 THROTTLE_SHARED_HARDWARE_MAX=win10:6");
            // A third agent that declares 6 lowers the result to 6 and logs one warning. Its
            // second parameter lists each value with its agent, in agent order.
            assertEquals(6, manager(0).getMaxCapacity("win10"));
            assertEquals(1, warnings.size());
            assertEquals(List.of("8 (from agent-a)", "8 (from agent-b)", "6 (from agent-c)"),
                    warnings.get(0).getParameters()[1]);
        } finally {
            // The logger lives on after the test, so the handler must be removed.
            logger.removeHandler(handler);
        }
    }

    @Test
    void heaviestAgentRaisesLabelMaximumAndScalesTheFallbackFactor() {
        agent("agent-win10-heavy", "THROTTLE_SHARED_HARDWARE=win10:4 THROTTLE_SHARED_HARDWARE_MAX=win10:2");
        // The label maximum of 2 is raised to the weight 4 of the heaviest agent.
        assertEquals(4, manager(0).getMaxCapacity("win10"));

        agent("agent-win11-1", "THROTTLE_SHARED_HARDWARE=win11");
        Node win11Heavy = agent("agent-win11-heavy", "THROTTLE_SHARED_HARDWARE=win11:3");
        // No win11 capacity is declared, so the heaviest win11 weight 3 times factor 2 gives 6;
        // the sum 1 + 3 would have given 8.
        assertEquals(6, manager(2).getMaxCapacity("win11"));

        // No capacity at all: the agent is never blocked.
        build(win11Heavy);
        build(win11Heavy);
        SharedHardwareThrottleManager none = manager(0);
        // -1 is the result when factor 0 leaves no source of capacity, and the 6 units already in
        // use still do not block.
        assertEquals(-1, none.getMaxCapacity("win11"));
        assertNull(none.checkMachineCapacity(win11Heavy));
    }

    @Test
    void settersClearTheCapacityCache() {
        agent("agent-win10-heavy", "THROTTLE_SHARED_HARDWARE=win10:3");
        SharedHardwareThrottleManager manager = manager(1, new MachineCapacityPair("win10", 8));
        // Declared 8 wins over the fallback 3 × 1.
        assertEquals(8, manager.getMaxCapacity("win10"));
        manager.setMachineCapacities(List.of());
        // Each setter drops the cached value: with no pairs the fallback gives 3 × 1 = 3, then 3 ×
        // 2 = 6.
        assertEquals(3, manager.getMaxCapacity("win10"));
        manager.setFallbackCapacityFactor(2);
        assertEquals(6, manager.getMaxCapacity("win10"));
    }

    @Test
    void labelParsingFallsBackOnMalformedValues() {
        SharedHardwareThrottleManager manager = manager(0);
        // A weight that is not a number, or is zero, falls back to weight 1 and keeps the name
        // before the colon.
        assertMachine(manager, "THROTTLE_SHARED_HARDWARE=win10:abc", "win10", 1);
        assertMachine(manager, "THROTTLE_SHARED_HARDWARE=win10:0", "win10", 1);
        // Only the last colon splits name from weight, so win10:4:5 names machine win10:4 with
        // weight 5.
        assertMachine(manager, "THROTTLE_SHARED_HARDWARE=win10:4:5", "win10:4", 5);
        // With nothing before the colon the whole value stays the machine name, with weight 1.
        assertMachine(manager, "THROTTLE_SHARED_HARDWARE=:4", ":4", 1);
        // A key with no value is skipped and the next matching label is used.
        assertMachine(manager, "THROTTLE_SHARED_HARDWARE= THROTTLE_SHARED_HARDWARE=win11:2", "win11", 2);
        // A maximum label on its own assigns no machine, so parsing returns null.
        assertNull(manager.parseNodeLabels(new Node("max-only", 1, "THROTTLE_SHARED_HARDWARE_MAX=win10:8 linux")));
    }

    private static void assertMachine(SharedHardwareThrottleManager manager, String labels, String machine, int weight) {
        MachineInfo info = manager.parseNodeLabels(new Node("agent", 1, labels));
        // Name and weight are compared as one string so a failure shows both, with the labels as
        // the message.
        assertEquals(machine + ":" + weight, info.getMachineName() + ":" + info.getWeight(), labels);
    }

    @Test
    void validateConfigurationReportsSameKeysAndDuplicateMachines() {
        // Padding around a key is trimmed before the keys are compared, as the quoted key in the
        // message shows.
        assertEquals("The node label key for machine assignment and the node label key for machine max capacity"
                + " must differ (both are \"THROTTLE_SHARED_HARDWARE\").",
                SharedHardwareThrottleManager.validateConfiguration("", " THROTTLE_SHARED_HARDWARE ", null));
        // Machine names are trimmed as well, so " win10" counts as a duplicate of "win10".
        assertEquals("Machine name \"win10\" is listed more than once in the machine capacities; machine names"
                + " must be unique.", SharedHardwareThrottleManager.validateConfiguration(null, null,
                        List.of(new MachineCapacityPair("win10", 8), new MachineCapacityPair(" win10", 4))));
        assertNull(SharedHardwareThrottleManager.validateConfiguration(null, null,
                List.of(new MachineCapacityPair("win10", 8), new MachineCapacityPair("win11", 24))));
    }
}
