package hudson.plugins.throttleconcurrents;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.GlobalConfiguration;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * The throttle categories of the system configuration, loaded when Jenkins starts and saved on
 * each change.
 */
@Extension
public class ThrottleGlobalConfiguration extends GlobalConfiguration {

    @NonNull
    private List<ThrottleCategory> categories = new ArrayList<>();

    /** Loads the saved categories. */
    public ThrottleGlobalConfiguration() {
        load();
    }

    /** Returns the registered instance. */
    @NonNull
    public static ThrottleGlobalConfiguration get() {
        return ExtensionList.lookupSingleton(ThrottleGlobalConfiguration.class);
    }

    @Override
    public String getDisplayName() {
        return "Throttle categories";
    }

    /** Returns the configured categories. */
    @NonNull
    public List<ThrottleCategory> getCategories() {
        return categories;
    }

    /**
     * Replaces the categories and saves them.
     *
     * @param categories the submitted categories.
     * @throws Descriptor.FormException with the message of
     *     {@link SharedHardwareThrottleManager#validateConfiguration(String, String, List)} when a
     *     category's settings are invalid; the categories saved before stay in force.
     */
    @DataBoundSetter
    public void setCategories(@NonNull List<ThrottleCategory> categories) throws Descriptor.FormException {
        for (ThrottleCategory category : categories) {
            SharedHardwareThrottleManager manager = category.getSharedHardwareManager();
            String error = SharedHardwareThrottleManager.validateConfiguration(manager.getLabelKey(),
                    manager.getMaxLabelKey(), manager.getMachineCapacities());
            if (error != null) {
                throw new Descriptor.FormException(error, "categories");
            }
        }
        this.categories = new ArrayList<>(categories);
        save();
    }

    /**
     * Returns the category with the given name.
     *
     * @param name the category name.
     * @return the category, or {@code null} if none has that name.
     */
    @CheckForNull
    public ThrottleCategory getCategory(@CheckForNull String name) {
        for (ThrottleCategory category : categories) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    /** A named category and the shared hardware throttling of the jobs that throttle against it. */
    public static final class ThrottleCategory extends AbstractDescribableImpl<ThrottleCategory> {
        @NonNull
        private final String name;

        @NonNull
        private final SharedHardwareThrottleManager sharedHardwareManager;

        /**
         * @param name the category name that jobs refer to.
         * @param sharedHardwareManager the shared hardware throttling of the category.
         */
        @DataBoundConstructor
        public ThrottleCategory(@NonNull String name, @NonNull SharedHardwareThrottleManager sharedHardwareManager) {
            this.name = name;
            this.sharedHardwareManager = sharedHardwareManager;
        }

        /** Returns the category name. */
        @NonNull
        public String getName() {
            return name;
        }

        /** Returns the shared hardware throttling of the category. */
        @NonNull
        public SharedHardwareThrottleManager getSharedHardwareManager() {
            return sharedHardwareManager;
        }

        /**
         * Registered descriptor for {@link ThrottleCategory}.
         */
        @Extension
        public static class DescriptorImpl extends Descriptor<ThrottleCategory> {
            @Override
            public String getDisplayName() {
                return "Throttle category";
            }
        }
    }
}
