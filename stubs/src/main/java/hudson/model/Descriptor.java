/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package hudson.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;

import jenkins.model.Jenkins;

/**
 * Describes a kind of configurable object. Its own settings are kept as XML in the Jenkins root
 * directory, in a file named after its class.
 */
public abstract class Descriptor<T> {

    private static final XStream XSTREAM = new XStream();

    static {
        XSTREAM.addPermission(AnyTypePermission.ANY);
    }

    /** Returns the name shown in the configuration form. */
    public abstract String getDisplayName();

    private File getConfigFile() {
        return new File(Jenkins.get().getRootDir(), getClass().getName() + ".xml");
    }

    /** Reads the saved settings into this descriptor, if any were saved. */
    public synchronized void load() {
        File file = getConfigFile();
        if (file.exists()) {
            XSTREAM.fromXML(file, this);
        }
    }

    /** Writes the settings of this descriptor. */
    public synchronized void save() {
        try (Writer writer = Files.newBufferedWriter(getConfigFile().toPath())) {
            XSTREAM.toXML(this, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A submitted configuration form that is refused; the stand-in keeps only the message. */
    public static class FormException extends Exception {
        public FormException(String message, String formField) {
            super(message);
        }
    }
}
