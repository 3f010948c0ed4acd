/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

/** Describes a kind of {@link JobProperty}. */
public abstract class JobPropertyDescriptor extends Descriptor<JobProperty<?>> {
}
