package hudson.plugins.throttleconcurrents;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.Executor;
import hudson.model.Job;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.labels.LabelAtom;
import hudson.model.queue.CauseOfBlockage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Shared hardware throttling manager that supports custom node label keys.
 *
 * <p>The node label key for machine assignment and the node label key for machine max
 * capacity must differ. Each key may be omitted, in which case it defaults to
 * {@value #DEFAULT_LABEL_KEY} (assignment) or {@value #DEFAULT_MAX_LABEL_KEY} (max capacity).
 *
 * <p>Machine capacities are defined directly in the category configuration as a list of
 * machine name / max weight pairs (e.g., win10=8, win11=24). Node labels use the format:
 * LABEL_KEY=machineName or LABEL_KEY=machineName:weight.
 *
 * <h3>Usage Scenario</h3>
 * Suppose you have 6 Windows 10 agents that share limited physical capacity of just 8 Windows 10
 * build machines. You want to throttle concurrent builds against Windows 10 agents so
 * that no more than 8 runs occur simultaneously, regardless of which of the 6 agents
 * they land on.
 *
 * <h3>Configuration Steps</h3>
 * <ol>
 *   <li>Assign a node label to each Windows 10 agent using the configured shared label key.
 *       Add a {@code :weight} suffix if a build takes more than one unit of machine capacity.
 *       Example configured key: {@value #DEFAULT_LABEL_KEY}
 *       <br>Agents with weight 1 (one unit each):
 *       <pre>{@value #DEFAULT_LABEL_KEY}=win10
 * {@value #DEFAULT_LABEL_KEY}=win11</pre>
 *       <br>Heavy tasks that require 4 units on win10:
 *       <pre>{@value #DEFAULT_LABEL_KEY}=win10:4</pre>
 *   </li>
 *   <li>Declare the total machine capacity directly in the category configuration:
 *       machineName = win10, maxWeight = 8 (the win10 total capacity)
 *       and machineName = win11, maxWeight = 24 (win11 total capacity)
 *   </li>
 *   <li>Configure the job to throttle against the shared hardware category.</li>
 * </ol>
 *
 * <h3>How it works</h3>
 * <p>When the queue evaluates whether a build can start on an agent,
 * {@link #checkMachineCapacity(Node)} is called for that candidate agent. This routine:
 * <ol>
 *   <li>Parses agent labels to determine the machine name and this node's weight (default: 1).</li>
 *   <li>Counts the weight currently used on that machine
 *       (busy executors of each agent multiplied by that agent's weight).</li>
 *   <li>Returns a blocking reason if the remaining capacity of the machine is less than this
 *       node's weight.</li>
 * </ol>
 * Because the check is made per candidate agent, an agent on a full machine is blocked while
 * agents on other machines remain eligible.
 *
 * <h3>Key design points</h3>
 * <ul>
 *   <li><strong>Declarative capacity</strong> — machine capacities are configured
 *       directly in the category configuration UI as a list of machine name / max weight
 *       pairs (e.g., win10=8, win11=24). Administrators can also install a
 *       {@link MachineCapacityProvider} extension that reports capacity dynamically; the lowest
 *       value among providers and declared capacities is used. Label-declared maxima are only
 *       used when no capacity is declared (see {@link #getMaxCapacity(String)}).</li>
 *   <li><strong>No wasted build time</strong> — over-subscribed jobs simply queue; they
 *       start as soon as enough weight on the same machine is freed.</li>
 * </ul>
 *
 * <h3>Example</h3>
 * <pre>
 * Category configuration:
 *   machineCapacities: [
 *     {machineName: "win10", maxWeight: 8},
 *     {machineName: "win11", maxWeight: 24}
 *   ]
 *
 * Agent labels:
 *   agent-win10-1: THROTTLE_SHARED_HARDWARE=win10              (weight 1, default)
 *   agent-win10-2: THROTTLE_SHARED_HARDWARE=win10              (weight 1, default)
 *   agent-win10-heavy: THROTTLE_SHARED_HARDWARE=win10:4        (weight 4, heavy task)
 *   agent-win11-1: THROTTLE_SHARED_HARDWARE=win11
 *
 * While 8 weight units of win10 are in use across any combination of agents,
 * further win10 builds are blocked until enough weight is freed.
 * </pre>
 *
 * <h3>Label format</h3>
 * <ul>
 *   <li>The machine name may be followed by {@code :} and an integer after the last {@code :},
 *       which is treated as a <em>weight</em> (default 1; values below 1 or non-numbers fall
 *       back to 1). Example: {@code THROTTLE_SHARED_HARDWARE=win10:4} -- this node counts as
 *       weight 4 when computing machine capacity usage.</li>
 *   <li>An agent may additionally carry the max-capacity label
 *       ({@code THROTTLE_SHARED_HARDWARE_MAX=machineName:capacity}), which declares the machine
 *       capacity when none is configured in the category.</li>
 * </ul>
 *
 * <h3>Configuration modes</h3>
 * <ol>
 *   <li><strong>Declared counts</strong> via category configuration (machine name / max weight
 *       pairs, e.g. win10=8, win11=24).</li>
 *   <li><strong>External provider</strong> plugged in as a {@link MachineCapacityProvider}
 *       extension that reports capacity dynamically (see {@link #getMaxCapacity}).</li>
 *   <li><strong>Label-declared capacity</strong> via the {@value #DEFAULT_MAX_LABEL_KEY} label,
 *       used only when no capacity is declared in the category configuration.</li>
 * </ol>
 */
public final class SharedHardwareThrottleManager extends AbstractDescribableImpl<SharedHardwareThrottleManager> {

    private static final Logger LOGGER = Logger.getLogger(SharedHardwareThrottleManager.class.getName());

    /** Default shared-machine assignment label key. */
    public static final String DEFAULT_LABEL_KEY = "THROTTLE_SHARED_HARDWARE";
    /** Label key for the total machine capacity declared on nodes. */
    public static final String DEFAULT_MAX_LABEL_KEY = "THROTTLE_SHARED_HARDWARE_MAX";

    /**
     * The configured node label prefix used to identify agents that share underlying hardware (e.g.
     * win10). Each agent declares its machine assignment under this key (e.g.
     * {@code THROTTLE_SHARED_HARDWARE=win10:1}).
     */
    @NonNull
    private String labelKey;

    /**
     * The configured node label prefix used for machine capacity hints. Example:
     * {@code THROTTLE_SHARED_HARDWARE_MAX=win10:8}.
     */
    @NonNull
    private String maxLabelKey;

    /**
     * Machine capacities declared directly in the category configuration. Primary source for
     * machine limits. This is the strongly-typed list of machine-name / max-weight pairs (e.g.
     * win10=8, win11=24).
     */
    @NonNull
    private List<MachineCapacityPair> machineCapacities;

    /**
     * Optional last-resort fallback capacity factor. <strong>Values below 1 disable it (default 0).</strong>
     *
     * <p>When &gt;= 1 and no capacity is available for a given machine from providers, the
     * category configuration or node labels, this factor is multiplied by the heaviest configured
     * single-agent weight on that machine to calculate an estimated maximum machine capacity.
     *
     * <p>Formula: {@code effective_capacity = fallbackCapacityFactor * heaviest_single_agent_weight}
     *
     * <p><strong>Example:</strong>
     * <ul>
     *   <li>Configuration: factor = 2</li>
     *   <li>Agents (per machine): agentA (weight 1), agentB (weight 3)</li>
     *   <li>Calculation: 2 * max(1, 3) = 6 weight units</li>
     * </ul>
     */
    private int fallbackCapacityFactor;

    /**
     * Per-machine capacity cache with TTL. Maps machine names to cached capacity values.
     */
    private Map<String, Integer> capacityCache;

    /**
     * Per-key timestamps (System.currentTimeMillis()) of the last "no capacity" or capacity
     * conflict log message, used to avoid repeating these messages too often.
     */
    private Map<String, Long> lastNoCapacityLogTime;

    /** Minimum time between repeated "no capacity" log messages (30 seconds in milliseconds). */
    private static final long NO_CAPACITY_LOG_INTERVAL_MS = 30_000L;

    /**
     * Cache TTL for capacity lookups (10 seconds in milliseconds). Ensures capacity data is fresh
     * enough to reflect real node/capacity changes while avoiding excessive rescanning of Jenkins'
     * node list.
     */
    private static final long CAPACITY_CACHE_TTL_MS = 10_000L;

    /** Per-machine timestamps for capacity cache entries. */
    private Map<String, Long> capacityCacheTime;

    /** Lazily initializes the cache maps, which may be null after deserialization. */
    private void ensureCacheInitialized() {
        // No constructor creates these maps, so they are null on every new instance until first
        // use, not only after deserialization. Every method that touches them must call this
        // first.
        if (capacityCache == null) {
            capacityCache = new ConcurrentHashMap<>();
        }
        if (lastNoCapacityLogTime == null) {
            lastNoCapacityLogTime = new ConcurrentHashMap<>();
        }
        if (capacityCacheTime == null) {
            capacityCacheTime = new ConcurrentHashMap<>();
        }
    }

    /** Default constructor using the default label keys. */
    public SharedHardwareThrottleManager() {
        this.labelKey = DEFAULT_LABEL_KEY;
        this.maxLabelKey = DEFAULT_MAX_LABEL_KEY;
        this.machineCapacities = new ArrayList<>();
        this.fallbackCapacityFactor = 0;
    }

    /**
     * Primary constructor for the configuration UI. The machine assignment label key defaults to
     * {@link #DEFAULT_LABEL_KEY} and the max-capacity label key defaults to
     * {@link #DEFAULT_MAX_LABEL_KEY} when empty; the two must differ. Configuration-level
     * validation enforcing this is exposed via {@link #validateConfiguration(String, String, List)}.
     *
     * @param labelKey The machine assignment label key (optional; defaults to {@link #DEFAULT_LABEL_KEY}).
     * @param maxLabelKey The machine max-capacity label key (optional; defaults to
     *        {@link #DEFAULT_MAX_LABEL_KEY}; must differ from the assignment key).
     * @param machineCapacities List of machine capacities configured in the category UI.
     * @param fallbackCapacityFactor last-resort fallback multiplier (negative values become 0;
     *        &gt;= 1 = enabled). When enabled, multiplied by heaviest agent weight to calculate
     *        estimated machine capacity if no other capacity exists.
     */
    @DataBoundConstructor
    public SharedHardwareThrottleManager(@NonNull String labelKey, @NonNull String maxLabelKey,
            @NonNull List<MachineCapacityPair> machineCapacities, int fallbackCapacityFactor) {
        this.labelKey = (labelKey != null && !labelKey.isEmpty()) ? labelKey : DEFAULT_LABEL_KEY;
        this.maxLabelKey = (maxLabelKey != null && !maxLabelKey.isEmpty()) ? maxLabelKey : DEFAULT_MAX_LABEL_KEY;
        // The list is copied, so later changes to the caller's list do not alter this
        // configuration.
        this.machineCapacities = machineCapacities != null ? new ArrayList<>(machineCapacities) : new ArrayList<>();
        // Negative factors become 0. Zero and every other value below 1 disable the fallback.
        this.fallbackCapacityFactor = fallbackCapacityFactor >= 0 ? fallbackCapacityFactor : 0;
    }

    /**
     * Returns the configured machine assignment label key (the name used to mark which
     * machine an agent belongs to via node labels).
     */
    @NonNull
    public String getLabelKey() {
        return labelKey;
    }

    /** Sets a new machine assignment label key. Defaults to {@link #DEFAULT_LABEL_KEY} if empty. */
    @DataBoundSetter
    public void setLabelKey(@NonNull String labelKey) {
        this.labelKey = (labelKey != null && !labelKey.isEmpty()) ? labelKey : DEFAULT_LABEL_KEY;
    }

    /** Returns the configured machine max-capacity label key. */
    @NonNull
    public String getMaxLabelKey() {
        return maxLabelKey;
    }

    /** Sets a new machine max-capacity label key. Defaults to {@link #DEFAULT_MAX_LABEL_KEY} if empty. */
    @DataBoundSetter
    public void setMaxLabelKey(@NonNull String maxLabelKey) {
        this.maxLabelKey = (maxLabelKey != null && !maxLabelKey.isEmpty()) ? maxLabelKey : DEFAULT_MAX_LABEL_KEY;
    }

    /** Returns the list of machine capacities configured in the category UI. */
    @NonNull
    public List<MachineCapacityPair> getMachineCapacities() {
        return machineCapacities;
    }

    /** Sets the machine capacities configured in the category UI. */
    @DataBoundSetter
    public void setMachineCapacities(@NonNull List<MachineCapacityPair> machineCapacities) {
        this.machineCapacities = machineCapacities != null ? new ArrayList<>(machineCapacities) : new ArrayList<>();
        // Clear caches when machine capacities change to ensure new values are applied
        ensureCacheInitialized();
        // Clearing lets new capacities apply on the next check instead of after the 10-second TTL.
        // Clearing the log timestamps lets messages about the new configuration appear at once.
        capacityCache.clear();
        capacityCacheTime.clear();
        lastNoCapacityLogTime.clear();
    }

    /**
     * Returns the configured fallback capacity factor.
     * @return the factor (e.g., 2 means allow up to 2x the heaviest agent). Values below 1 mean disabled.
     */
    public int getFallbackCapacityFactor() {
        return fallbackCapacityFactor;
    }

    /**
     * Returns a human-readable error message if the given shared-hardware node-label key
     * configuration is invalid, or {@code null} if it is valid.
     *
     * <ul>
     *   <li>Each key may be omitted, in which case it defaults
     *       ({@link #DEFAULT_LABEL_KEY} for assignment, {@link #DEFAULT_MAX_LABEL_KEY} for max
     *       capacity).</li>
     *   <li><strong>The node label key for machine assignment and the node label key for machine
     *       max capacity must differ</strong> after defaulting and trimming.</li>
     * </ul>
     *
     * @param labelKey the submitted assignment label key (may be {@code null} or empty).
     * @param maxLabelKey the submitted max-capacity label key (may be {@code null} or empty).
     * @return an error message describing why the key configuration is invalid, or {@code null} if
     *         it is valid (including when both fall back to the distinct defaults).
     */
    @CheckForNull
    public static String validateLabelKeys(@CheckForNull String labelKey, @CheckForNull String maxLabelKey) {
        // Apply the same fallback semantics as the @DataBoundConstructor: a blank key defaults.
        String assignment = (labelKey != null && !labelKey.trim().isEmpty()) ? labelKey.trim() : DEFAULT_LABEL_KEY;
        // Keys are trimmed before comparing, so "KEY" and " KEY " count as equal. The comparison
        // is case-sensitive.
        String max = (maxLabelKey != null && !maxLabelKey.trim().isEmpty()) ? maxLabelKey.trim() : DEFAULT_MAX_LABEL_KEY;

        if (assignment.equals(max)) {
            return "The node label key for machine assignment and the node label key for machine max"
                    + " capacity must differ (both are \"" + assignment + "\").";
        }
        return null;
    }

    /**
     * Returns a human-readable error message if the given shared-hardware configuration (label keys
     * plus machine-capacity pairs) is invalid, or {@code null} if it is valid.
     *
     * <p>Runs {@link #validateLabelKeys(String, String)} (see its rules) and additionally rejects
     * duplicate machine names in the supplied list of {@link MachineCapacityPair}s — every entry
     * must identify a distinct machine.
     *
     * @param labelKey the submitted assignment label key (may be {@code null} or empty).
     * @param maxLabelKey the submitted max-capacity label key (may be {@code null} or empty).
     * @param machineCapacities the submitted machine-capacity pairs (may be {@code null}).
     * @return an error message describing why the configuration is invalid, or {@code null} if valid.
     */
    @CheckForNull
    public static String validateConfiguration(@CheckForNull String labelKey, @CheckForNull String maxLabelKey,
            @CheckForNull List<MachineCapacityPair> machineCapacities) {
        // Key-level validation first (defaulting and distinct assignment/max keys).
        String labelKeyError = validateLabelKeys(labelKey, maxLabelKey);
        // Only the first error is returned. Duplicate names are checked only once the keys are
        // valid.
        if (labelKeyError != null) {
            return labelKeyError;
        }

        // Each machine must be a distinct entry in the machine-capacities block.
        if (machineCapacities != null) {
            Set<String> seen = new HashSet<>();
            for (MachineCapacityPair pair : machineCapacities) {
                // Null entries and blank names are skipped, not reported.
                if (pair == null || pair.getMachineName() == null) {
                    continue;
                }
                String name = pair.getMachineName().trim();
                if (name.isEmpty()) {
                    continue;
                }
                // Names are compared after trimming and case-sensitively, and the first duplicate
                // found is reported.
                if (!seen.add(name)) {
                    return "Machine name \"" + name + "\" is listed more than once in the machine"
                            + " capacities; machine names must be unique.";
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SharedHardwareThrottleManager{labelKey=" + labelKey + ", maxLabelKey=" + maxLabelKey
                + ", machineCapacities=" + machineCapacities + ", fallbackCapacityFactor="
                + fallbackCapacityFactor + "}";
    }

    /**
     * Sets the fallback capacity factor.
     * @param fallbackCapacityFactor multiplier for fallback capacity (values below 1 disable it, &gt;= 1 = enabled)
     */
    @DataBoundSetter
    public void setFallbackCapacityFactor(int fallbackCapacityFactor) {
        // No clamping is done here. getMaxCapacity applies the factor only when it is at least 1,
        // so a negative value also disables it.
        this.fallbackCapacityFactor = fallbackCapacityFactor;
        // Clear caches when fallback capacity changes
        ensureCacheInitialized();
        capacityCache.clear();
        capacityCacheTime.clear();
        lastNoCapacityLogTime.clear();
    }

    /**
     * Parses the label {@code labelKey=machineName} or {@code labelKey=machineName:weight} from the node.
     *
     * @param node The node to inspect.
     * @return A {@link MachineInfo} with machine name and weight, or {@code null} if the node has no
     *     parseable shared-hardware label.
     */
    @CheckForNull
    public MachineInfo parseNodeLabels(@NonNull Node node) {
        // A node without labels has no machine assignment and is left unthrottled.
        Set<LabelAtom> labels = node.getAssignedLabels();
        if (labels == null) {
            return null;
        }
        String machineName = null;
        int weight = 1;

        for (LabelAtom label : labels) {
            String labelName = label.getDisplayName();
            // The prefix includes "=" so that the default assignment key does not also match
            // labels under THROTTLE_SHARED_HARDWARE_MAX, whose name starts with the same text.
            if (labelName.startsWith(labelKey + "=")) {
                String value = labelName.substring(labelKey.length() + 1);
                MachineInfo parsed = parseMachineValue(value);
                // Only the first parseable assignment label in the set's iteration order is used,
                // and later ones on the same node are ignored. Unparseable labels do not stop the
                // search.
                if (parsed != null && machineName == null) {
                    machineName = parsed.machineName;
                    weight = parsed.weight;
                }
            }
        }
        if (machineName == null) {
            return null;
        }

        return new MachineInfo(machineName, weight);
    }

    /**
     * Helper to parse machine name and weight from a value string (e.g., "win10" or "win10:2").
     *
     * <p>Supports malformed input gracefully:
     * <ul>
     *   <li>{@code win10:4.5} → machineName=win10, weight=1 (non-integer weight, fall back to 1)</li>
     *   <li>{@code win10:4:5} → machineName=win10:4, weight=5 (only the last colon separates the weight)</li>
     *   <li>{@code win10:abc} → machineName=win10, weight=1 (non-numeric weight, fall back to 1)</li>
     *   <li>{@code :4} → machineName=:4, weight=1 (colon at start is part of the machine name)</li>
     *   <li>{@code win10:0} → machineName=win10, weight=1 (weight &lt; 1, clamp to 1)</li>
     * </ul>
     *
     * @param value The value string to parse.
     * @return MachineInfo with parsed machine name and valid weight, or null if the value is empty.
     */
    @CheckForNull
    private MachineInfo parseMachineValue(@NonNull String value) {
        if (value.isEmpty()) {
            return null;
        }

        // Parse optional :weight suffix.
        String machineName;
        int weight = 1;
        // The last colon separates the weight, so machine names may themselves contain colons:
        // "win10:4:5" gives machine "win10:4" and weight 5.
        int colonIdx = value.lastIndexOf(':');

        // A colon at index 0 or as the last character is not a separator. ":4" and "win10:" are
        // each taken whole as a machine name with weight 1.
        if (colonIdx > 0 && colonIdx < value.length() - 1) {
            // Has colon in middle
            machineName = value.substring(0, colonIdx);
            // Trimming accepts "win10: 4" as weight 4. The machine name part is not trimmed.
            String weightStr = value.substring(colonIdx + 1).trim();

            try {
                // A number outside the int range, such as "win10:99999999999", also throws
                // NumberFormatException and falls back to weight 1.
                weight = Integer.parseInt(weightStr);
                // Clamp to minimum of 1; log if clamped
                if (weight < 1) {
                    LOGGER.log(Level.FINE,
                            "Shared hardware weight {0} is less than 1, defaulting to 1 for machine {1}",
                            new Object[] {weightStr, machineName});
                    weight = 1;
                }
            } catch (NumberFormatException e) {
                // Malformed weight (not an integer): log and fall back to 1
                LOGGER.log(Level.FINE,
                        "Shared hardware weight \"{0}\" is not a valid number, defaulting to 1 for machine {1}",
                        new Object[] {weightStr, machineName});
                weight = 1;
            }
        } else {
            // No colon or colon at start/end: treat entire value as machine name
            machineName = value;
        }

        if (machineName.isEmpty()) {
            return null;
        }

        return new MachineInfo(machineName, weight);
    }

    /**
     * Discovers the maximum machine capacity from node labels by scanning all agents.
     * If multiple nodes on the same machine declare different max values (e.g. win10=8 on one node,
     * win10=4 on another), the <strong>lowest</strong> value is used as the effective cap, and a
     * warning is logged. Returns -1 if no max labels are found.
     *
     * @param machineName The machine to inspect.
     * @return The maximum capacity from labels, or -1 if no max labels found.
     */
    private int discoverMaxCapacityFromNodes(@NonNull String machineName) {
        // Stays -1 when no node on this machine carries a matching max label. Any value found is
        // at least 1.
        int maxCapacity = -1;
        List<String> conflictDetails = new ArrayList<>();
        Set<Integer> declaredValues = new HashSet<>();
        Jenkins jenkins = Jenkins.get();

        for (Node node : jenkins.getNodes()) {
            MachineInfo nodeInfo = parseNodeLabels(node);
            if (nodeInfo != null && nodeInfo.machineName.equals(machineName)) {
                Set<LabelAtom> labels = node.getAssignedLabels();
                if (labels == null) {
                    continue;
                }
                // Check for max-capacity label
                for (LabelAtom label : labels) {
                    String labelName = label.getDisplayName();
                    if (labelName.startsWith(maxLabelKey + "=")) {
                        String value = labelName.substring(maxLabelKey.length() + 1);
                        MachineInfo parsed = parseMachineValue(value);
                        // The max label must name the same machine as the node's assignment label;
                        // a node assigned to win10 that carries a max label for win11 is ignored.
                        // Because parseMachineValue clamps to at least 1, a max label holding only
                        // the machine name yields capacity 1.
                        if (parsed != null && parsed.machineName.equals(machineName)) {
                            // Record every source that declares a max for this machine so we
                            // can detect conflicts across nodes (e.g. win10=8 on node1, win10=4 on node2).
                            conflictDetails.add(parsed.weight + " (from " + node.getDisplayName() + ")");
                            declaredValues.add(parsed.weight);
                            // Use the minimum value found — the most conservative value wins.
                            if (maxCapacity < 0 || parsed.weight < maxCapacity) {
                                maxCapacity = parsed.weight;
                                LOGGER.log(Level.FINE,
                                        "Discovered max capacity {0} for machine {1} from node {2}",
                                        new Object[] {parsed.weight, machineName, node.getDisplayName()});
                            }
                        }
                    }
                }
            }
        }

        // Warn when the recorded declarations for the same machine differ.
        // The minimum was already applied above; this warns the user to fix the inconsistency.
        if (conflictDetails.size() > 1) {
            boolean allSame = declaredValues.size() == 1;
            if (!allSame) {
                ensureCacheInitialized();
                // The "conflict:" prefix keeps these entries apart from the per-machine
                // no-capacity entries in the same map.
                String conflictKey = "conflict:" + machineName;
                Long lastLogged = lastNoCapacityLogTime.get(conflictKey);
                // At most one conflict warning per machine every 30 seconds.
                if (lastLogged == null || System.currentTimeMillis() - lastLogged >= NO_CAPACITY_LOG_INTERVAL_MS) {
                    lastNoCapacityLogTime.put(conflictKey, System.currentTimeMillis());
                    LOGGER.log(Level.WARNING,
                            "Machine {0}: conflicting max capacity values declared by nodes on the same"
                                    + " machine: {1}. Using the lowest value: {2}.",
                            new Object[] {machineName, conflictDetails, maxCapacity});
                }
            }
        }

        return maxCapacity;
    }

    /**
     * Returns the weight of the single heaviest agent configured for the given machine. Used by the
     * {@code fallbackCapacityFactor} logic to estimate machine capacity as a last resort.
     *
     * @param machineName the machine to inspect.
     * @return the heaviest single-agent weight, or -1 if no agents are tagged for this machine.
     */
    private int getHeaviestAgentWeight(@NonNull String machineName) {
        int heaviest = -1;
        Jenkins jenkins = Jenkins.get();
        for (Node node : jenkins.getNodes()) {
            MachineInfo info = parseNodeLabels(node);
            if (info != null && info.machineName.equals(machineName) && info.weight > heaviest) {
                heaviest = info.weight;
            }
        }
        // Weights are always at least 1, so -1 here only means that no node is assigned to the
        // machine.
        return heaviest;
    }

    /**
     * Gets the maximum capacity for a given machine. Sources in order: 1. External providers
     * (MachineCapacityProvider extensions) 2. Declared machine capacities from the machineCapacities
     * list 3. Label discovery, used only when no capacity is declared 4. Fallback capacity factor.
     * The lowest value among providers and declared or discovered capacity is used.
     *
     * <p>Results are cached per-machine with a 10-second TTL to avoid excessive Jenkins node list rescanning
     * while ensuring capacity changes are detected periodically.
     *
     * @param machineName The machine to query.
     * @return The maximum concurrent weight, or -1 if no max is configured.
     */
    public int getMaxCapacity(@NonNull String machineName) {
        // Check cache with TTL
        ensureCacheInitialized();
        Long cachedTime = capacityCacheTime.get(machineName);
        // Both capacities and -1 are served from the cache for up to 10 seconds, so a label
        // or provider change can take that long to apply. The capacity and fallback-factor setters
        // clear the cache at once.
        if (cachedTime != null && System.currentTimeMillis() - cachedTime < CAPACITY_CACHE_TTL_MS) {
            Integer cached = capacityCache.get(machineName);
            if (cached != null) {
                return cached;
            }
        }

        // -1 means nothing found yet. Each source below either fills it in or lowers it.
        int maxCapacity = -1;

        // Flag indicating whether configured machineCapacities declared a value for this machine.
        // When true, label-discovered mins must not override the configured value.
        boolean hasConfiguredCapacity = false;

        // 1. Query external providers (via extension point)
        List<MachineCapacityProvider> providers = ExtensionList.lookup(MachineCapacityProvider.class);
        for (MachineCapacityProvider provider : providers) {
            int providerCapacity = provider.getMaxCapacity(machineName);
            // Negative provider values mean no max and are skipped. The smallest non-negative
            // value across providers wins.
            if (providerCapacity >= 0) {
                if (maxCapacity < 0 || providerCapacity < maxCapacity) {
                    maxCapacity = providerCapacity;
                    LOGGER.log(Level.FINE, "External provider {0} returned capacity {1} for machine {2}",
                            new Object[] {provider.getClass().getName(), providerCapacity, machineName});
                }
            }
        }

        // 2. Check declared machine capacities (configured in category UI).
        // When present, this OVERRIDES label-discovered capacity.
        // Label-discovered values become a sanity check / log only.
        if (machineCapacities != null) {
            for (MachineCapacityPair pair : machineCapacities) {
                // Names are matched exactly and case-sensitively, without trimming, against the
                // name parsed from node labels.
                if (pair.getMachineName() != null && pair.getMachineName().equals(machineName)) {
                    // getMaxWeight returns 1 for an entry saved without a weight.
                    int configured = pair.getMaxWeight();
                    hasConfiguredCapacity = true;
                    // The lowest of provider and configured values wins, also across
                    // multiple entries for the same machine.
                    if (maxCapacity < 0 || configured < maxCapacity) {
                        maxCapacity = configured;
                    }
                }
            }
        }

        // 3. Discover from label and only use it if nothing was configured.
        // When declared config is present we record the label max (for a sanity check)
        // but do NOT override the configured value.
        int discoveredCapacity = -1;
        // Label maxima are consulted only when the category list has no entry for this machine.
        // Provider values still combine with them, and the lowest wins.
        if (!hasConfiguredCapacity) {
            discoveredCapacity = discoverMaxCapacityFromNodes(machineName);
            if (discoveredCapacity >= 0) {
                if (maxCapacity < 0 || discoveredCapacity < maxCapacity) {
                    maxCapacity = discoveredCapacity;
                }
            }
        } else {
            // Still discover, but only as a consistency log -- never override the configured cap.
            discoveredCapacity = discoverMaxCapacityFromNodes(machineName);
            if (discoveredCapacity >= 0 && discoveredCapacity != maxCapacity) {
                LOGGER.log(Level.FINE,
                        "Machine {0}: configured capacity {1} differs from label-discovered capacity {2};"
                                + " using configured value",
                        new Object[] {machineName, maxCapacity, discoveredCapacity});
            }
        }


        // Safeguard: if the capacity was NOT explicitly declared in the category machineCapacities
        // list, ensure the effective capacity is at least as large as the heaviest single-agent
        // weight on that machine. Without this, a machine with one agent labelled max_capacity=4,
        // weight=6 would never run those jobs.
        // When a capacity was explicitly declared we must NOT apply this safeguard — the configured
        // value is the source of truth even if it is lower than the heaviest agent weight.
        if (!hasConfiguredCapacity && maxCapacity >= 0) {
            int heaviest = getHeaviestAgentWeight(machineName);
            if (heaviest > maxCapacity) {
                LOGGER.log(Level.FINE,
                        "Machine {0}: label-discovered capacity {1} is less than heaviest agent weight {2};"
                                + " raising to {2}",
                        new Object[] {machineName, maxCapacity, heaviest});
                maxCapacity = heaviest;
            }
        }

        // 4. Fallback capacity factor (last resort, factor >= 1 = enabled; below 1 = disabled)
        // If no explicit capacity was found anywhere:
        // effective_capacity = fallbackCapacityFactor * heaviest_single_agent_weight
        // Example: factor=2, heaviest agent weight=3 -> effective_capacity=6 weight units
        if (maxCapacity < 0 && fallbackCapacityFactor >= 1) {
            int heaviest = getHeaviestAgentWeight(machineName);
            // heaviest is -1 when no agent carries this machine's label. The machine then stays
            // without a cap.
            if (heaviest >= 1) {
                maxCapacity = heaviest * fallbackCapacityFactor;
                LOGGER.log(Level.FINE,
                        "Machine {0}: no capacity configured; applying fallback factor {1} to heaviest"
                                + " agent weight {2} = {3}",
                        new Object[] {machineName, fallbackCapacityFactor, heaviest, maxCapacity});
            }
        }

        // Cache the result with timestamp (even if -1 to avoid repeated scanning)
        if (maxCapacity >= 0) {
            capacityCache.put(machineName, maxCapacity);
            capacityCacheTime.put(machineName, System.currentTimeMillis());
            return maxCapacity;
        } else {
            capacityCache.put(machineName, -1);
            capacityCacheTime.put(machineName, System.currentTimeMillis());
            return -1;
        }
    }

    /**
     * Counts current weight units in use for the given machine type across all agents.
     *
     * @param machineName The machine to count computers for.
     * @return Total weight units currently in use.
     */
    public int getCurrentWeightUsed(@NonNull String machineName) {
        Jenkins jenkins = Jenkins.get();
        int totalWeight = 0;
        for (Node node : jenkins.getNodes()) {
            MachineInfo info = parseNodeLabels(node);
            if (info != null && info.machineName.equals(machineName)) {
                Computer computer = node.toComputer();
                // A node with no Computer adds nothing to the usage.
                if (computer != null) {
                    // Each busy executor on an agent counts the full agent weight, so a weight-4
                    // agent with two busy executors uses 8 units. Every busy executor counts,
                    // whether or not its build is throttled by this category.
                    totalWeight += countBusyExecutors(computer.getAllExecutors()) * info.weight;
                }
            }
        }
        return totalWeight;
    }

    /**
     * Counts busy executors in an {@link Iterable} of {@link Executor}s.
     *
     * <p>Callers pass {@link Computer#getAllExecutors()}, so one-off (flyweight)
     * executors are counted as well as regular ones.
     *
     * @param executors an iterable of executors to inspect (e.g. {@code computer.getAllExecutors()}).
     * @return the number of executors that are currently busy.
     */
    static int countBusyExecutors(Iterable<? extends Executor> executors) {
        int count = 0;
        for (Executor executor : executors) {
            // An empty iterable gives 0.
            if (executor.isBusy()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks whether the machine backing {@code node} still has capacity (weighted).
     *
     * @see #checkMachineCapacity(Node, Queue.Task)
     * @param node The candidate node to check.
     * @return {@code null} if capacity remains; a {@link CauseOfBlockage} otherwise.
     */
    @CheckForNull
    public CauseOfBlockage checkMachineCapacity(@NonNull Node node) {
        return checkMachineCapacity(node, null);
    }

    /**
     * Checks whether the machine backing {@code node} still has capacity (weighted).
     *
     * <p>Despite being named the "max weight", this cap is enforced as a <em>total weight</em>:
     * each busy executor on an agent of that machine consumes the agent's configured weight
     * (node label {@code :weight} suffix, default {@code 1}). The node is blocked when the
     * remaining capacity of the machine is less than its weight.
     *
     * <p>If an agent's weight is greater than the machine's capacity, a warning is logged; such an
     * agent can never accept work. If no capacity is found for the machine (including the
     * {@code fallbackCapacityFactor} last resort), the node is not blocked.
     *
     * @param node The candidate node to check.
     * @param task the candidate task (may be {@code null} when only the node is known) —
     *        used only to enrich the diagnostic log line.
     * @return {@code null} if the node may be used; a {@link CauseOfBlockage} if the machine lacks
     *     capacity for the node's weight.
     */
    @CheckForNull
    public CauseOfBlockage checkMachineCapacity(@NonNull Node node, @CheckForNull Queue.Task task) {
        MachineInfo info = parseNodeLabels(node);
        // A node with no assignment label is never blocked by shared hardware throttling.
        if (info == null) {
            return null;
        }

        // Log the dispatch context for this shared-hardware decision (task, its requested
        // label expression, and the candidate agent) to help diagnose scheduling decisions.
        if (task != null && LOGGER.isLoggable(Level.FINEST)) {
            String requestedLabel = task.getAssignedLabel() == null
                    ? "<any agent>"
                    : task.getAssignedLabel().getExpression();
            String buildNameAndNumber = "unavailable";
            if (task.getOwnerExecutable() instanceof Run<?, ?> run) {
                buildNameAndNumber = run.getFullDisplayName();
            } else if (task instanceof Job<?, ?> job) {
                // For a Job the build does not exist yet, so the number shown is the one the next
                // build is expected to get.
                buildNameAndNumber = job.getFullDisplayName() + " #" + job.getNextBuildNumber();
            }
            LOGGER.log(Level.FINEST,
                    "Shared hardware request for task {0}, build {1}, requested label expression"
                            + " {2}; candidate agent {3} (machine {4}, requested weight {5})",
                    new Object[] {task.getFullDisplayName(), buildNameAndNumber,
                            requestedLabel, node.getDisplayName(), info.machineName, info.weight});
        }

        // Get max capacity (from providers, configuration, labels or fallback factor)
        int maxCapacity = getMaxCapacity(info.machineName);
        if (maxCapacity < 0) {
            // No max configured; no capacity check needed.
            // Throttle re-logging: only log if this machine hasn't been logged recently.
            // This avoids log spam when many agents are checked.
            long now = System.currentTimeMillis();
            // getMaxCapacity above has already run ensureCacheInitialized, so
            // lastNoCapacityLogTime is non-null here. Reading it before that call would need its
            // own initialization.
            Long lastLogged = lastNoCapacityLogTime.get(info.machineName);
            if (lastLogged == null || (now - lastLogged >= NO_CAPACITY_LOG_INTERVAL_MS)) {
                lastNoCapacityLogTime.put(info.machineName, now);
                LOGGER.log(Level.FINE,
                        "No max capacity configured for machine {0} on node {1},"
                                + " skipping shared hardware throttle",
                        new Object[] {info.machineName, node.getDisplayName()});
            }
            return null;
        }

        // Count current usage
        int currentWeight = getCurrentWeightUsed(info.machineName);
        // Worked example with capacity 8: two weight-1 agents each run one build and the weight-4
        // agent runs one build. That gives 1 + 1 + 4 = 6 used and 2 remaining. Remaining can go
        // negative if the cap drops while builds run.
        int remaining = maxCapacity - currentWeight;

        LOGGER.log(Level.FINE,
                "Machine {0} on agent {1}: capacity {2}, current weight {3}, remaining {4},"
                        + " node weight {5}",
                new Object[] {info.machineName, node.getDisplayName(), maxCapacity, currentWeight,
                        remaining, info.weight});

        // Configuration mismatch: this agent's weight exceeds the machine's capacity,
        // so it can never accept work.
        if (maxCapacity < info.weight) {
            LOGGER.log(Level.WARNING,
                    "Machine {0}: configured capacity {1} is less than node {2} weight {3}; this"
                            + " node can never accept work",
                    new Object[] {info.machineName, maxCapacity, node.getDisplayName(),
                            info.weight});
        }
        // Warn about every agent on this machine whose weight also exceeds the capacity.
        warnInsufficientCapacityForNodes(info.machineName, maxCapacity);

        // Block if there's not enough capacity for this node
        if (remaining < info.weight) {
            LOGGER.log(Level.FINE,
                    "Machine {0} at capacity on agent {1}: {2}/{3} weight used, need {4} more --"
                            + " BLOCKING",
                    new Object[] {info.machineName, node.getDisplayName(), currentWeight,
                            maxCapacity, info.weight});
            return CauseOfBlockage
                    .fromMessage(Messages._ThrottleQueueTaskDispatcher_SharedHardwareCapacity(
                            info.machineName, currentWeight, maxCapacity));
        }

        return null;
    }

    /**
     * Emits a WARNING for each agent on {@code machineName} whose weight exceeds the resolved
     * machine cap, so that the administrator sees which agents will never receive work — not
     * just the agent that was considered.
     *
     * @param machineName the machine whose capacity is known.
     * @param maxCapacity the resolved capacity cap for that machine.
     */
    private void warnInsufficientCapacityForNodes(@NonNull String machineName, int maxCapacity) {
        Jenkins jenkins = Jenkins.get();
        for (Node node : jenkins.getNodes()) {
            MachineInfo info = parseNodeLabels(node);
            if (info != null && info.machineName.equals(machineName) && info.weight > maxCapacity) {
                LOGGER.log(Level.WARNING,
                        "Machine {0}: configured capacity {1} is less than node {2} weight {3}; this"
                                + " node can never accept work",
                        new Object[] {machineName, maxCapacity, node.getDisplayName(),
                                info.weight});
            }
        }
    }

    /** Internal data holder: machine name and node weight parsed from a label. */
    public static final class MachineInfo {
        /**
         * The fields are final, so a MachineInfo never changes after parsing.
         */
        @NonNull
        final String machineName;

        final int weight;

        MachineInfo(@NonNull String machineName, int weight) {
            this.machineName = machineName;
            this.weight = weight;
        }

        @NonNull
        public String getMachineName() {
            return machineName;
        }

        public int getWeight() {
            return weight;
        }
    }

    /**
     * Represents a machine and its maximum capacity for shared hardware throttling.
     * Used in the machine capacities configuration UI of throttle categories.
     */
    public static final class MachineCapacityPair extends AbstractDescribableImpl<MachineCapacityPair> {
        private String machineName;
        private Integer maxWeight;

        @DataBoundConstructor
        public MachineCapacityPair(String machineName, Integer maxWeight) {
            this.machineName = machineName;
            this.maxWeight = maxWeight;
        }

        public String getMachineName() {
            return machineName;
        }

        public Integer getMaxWeight() {
            // An unset weight reads as 1, both here and in toString.
            return maxWeight == null ? 1 : maxWeight;
        }

        @Override
        public String toString() {
            return machineName + "=" + getMaxWeight();
        }

        @Extension
        public static class DescriptorImpl extends Descriptor<MachineCapacityPair> {
            @Override
            public String getDisplayName() {
                // The descriptor registration lets Jenkins bind each pair from the category form.
                return "";
            }
        }
    }

    /**
     * Extension point for external providers to supply machine capacities. Implementations can
     * return dynamic values that reflect real-time availability.
     *
     * <p>Multiple providers can be registered; the routine uses the <strong>minimum</strong>
     * returned value (most restrictive). Providers are queried before the configured capacities.
     *
     * <p><strong>Important:</strong> Return {@code -1} to indicate "no max configured". The
     * routine skips providers that return negative values.
     */
    public interface MachineCapacityProvider {
        /**
         * Returns the maximum capacity for a given machine.
         *
         * @param machineName the machine to query (e.g., "win10").
         * @return the max weight allowed, or {@code -1} if no max is configured.
         */
        int getMaxCapacity(@NonNull String machineName);
    }

    // ---------------------------------------------------------------------------
    // Descriptor
    // ---------------------------------------------------------------------------

    /**
     * Registered descriptor for {@link SharedHardwareThrottleManager}.
     */
    @Extension
    public static class DescriptorImpl extends Descriptor<SharedHardwareThrottleManager> {
        @Override
        public String getDisplayName() {
            return "Shared Hardware Throttle";
        }
    }
}
