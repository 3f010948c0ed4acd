/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

/** One slot of a computer that runs one build at a time. */
public class Executor {

    private Queue.Executable executable;

    /** Starts running {@code build} on this executor. */
    public synchronized void start(Queue.Executable build) {
        executable = build;
    }

    /** Ends the running build, which frees this executor. */
    public synchronized void interrupt() {
        executable = null;
    }

    public synchronized boolean isBusy() {
        return executable != null;
    }
}
