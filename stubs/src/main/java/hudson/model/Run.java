/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

/** One numbered build of a job. */
public class Run<JobT, RunT> implements Queue.Executable {

    private final Job<?, ?> job;
    private final int number;

    public Run(Job<?, ?> job, int number) {
        this.job = job;
        this.number = number;
    }

    public String getFullDisplayName() {
        return job.getFullDisplayName() + " #" + number;
    }
}
