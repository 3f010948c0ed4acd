package hudson.plugins.throttleconcurrents;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;

/**
 * Messages of this plug-in, in the form that the localizer generates from Messages.properties.
 */
public class Messages {

    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * Key {@code ThrottleQueueTaskDispatcher.SharedHardwareCapacity}: Waiting because shared
     * machine {0} has {1} of {2} weight units in use.
     */
    public static Localizable _ThrottleQueueTaskDispatcher_SharedHardwareCapacity(Object arg0, Object arg1,
            Object arg2) {
        return new Localizable(holder, "ThrottleQueueTaskDispatcher.SharedHardwareCapacity", arg0, arg1, arg2);
    }
}
