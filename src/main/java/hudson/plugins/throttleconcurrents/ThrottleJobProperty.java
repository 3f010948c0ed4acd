package hudson.plugins.throttleconcurrents;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.model.Job;
import hudson.model.JobProperty;
import hudson.model.JobPropertyDescriptor;

import org.kohsuke.stapler.DataBoundConstructor;

/** A job's opt-in: the throttle category that the job throttles against. */
public class ThrottleJobProperty extends JobProperty<Job<?, ?>> {

    @CheckForNull
    private final String categoryName;

    /**
     * @param categoryName the name of the category in the system configuration.
     */
    @DataBoundConstructor
    public ThrottleJobProperty(@CheckForNull String categoryName) {
        this.categoryName = categoryName;
    }

    /** Returns the name of the category that the job throttles against. */
    @CheckForNull
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Registered descriptor for {@link ThrottleJobProperty}.
     */
    @Extension
    public static class DescriptorImpl extends JobPropertyDescriptor {
        @Override
        public String getDisplayName() {
            return "Throttle against a shared hardware category";
        }
    }
}
