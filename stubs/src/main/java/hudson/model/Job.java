/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

import java.util.ArrayList;
import java.util.List;

/** A buildable project with its properties; each build gets the next number. */
public class Job<JobT, RunT> implements Queue.Task {

    private final String name;
    private final List<JobProperty<?>> properties = new ArrayList<>();
    private int nextBuildNumber = 1;

    public Job(String name) {
        this.name = name;
    }

    @Override
    public String getFullDisplayName() {
        return name;
    }

    public synchronized int getNextBuildNumber() {
        return nextBuildNumber;
    }

    @Override
    public synchronized Run<JobT, RunT> createExecutable() {
        return new Run<>(this, nextBuildNumber++);
    }

    public void addProperty(JobProperty<?> property) {
        properties.add(property);
    }

    /** Returns the property of the given class, or null. */
    public <T extends JobProperty<?>> T getProperty(Class<T> clazz) {
        for (JobProperty<?> property : properties) {
            if (clazz.isInstance(property)) {
                return clazz.cast(property);
            }
        }
        return null;
    }
}
