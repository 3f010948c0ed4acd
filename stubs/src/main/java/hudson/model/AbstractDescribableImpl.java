/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

/** Base of the configurable objects whose form a {@link Descriptor} describes. */
public abstract class AbstractDescribableImpl<T> {
}
