/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

/** A setting attached to a job. */
public abstract class JobProperty<J extends Job<?, ?>> {
}
