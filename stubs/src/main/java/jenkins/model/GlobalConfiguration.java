/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package jenkins.model;

import hudson.model.Descriptor;

/** A section of the system configuration. */
public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> {
}
