/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

/** The build queue's types. */
public class Queue {

    /** Something that can be queued and built. */
    public interface Task {
        String getFullDisplayName();

        /** Returns the label that the task must run on, or null for any agent. */
        default Label getAssignedLabel() {
            return null;
        }

        /** Returns the build that owns this task, or null. */
        default Executable getOwnerExecutable() {
            return null;
        }

        /** Creates the build that runs on an executor. */
        Executable createExecutable();
    }

    /** A build that runs on an executor. */
    public interface Executable {
    }

    /** A queued task that waits only for an executor. */
    public static class BuildableItem {
        public final Task task;

        public BuildableItem(Task task) {
            this.task = task;
        }
    }
}
