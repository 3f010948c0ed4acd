/* Stand-in for Jenkins core, which loads this plug-in and is served by no registry here. */
package jenkins.model;

import hudson.model.Node;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The running server: its agents and its root directory, a new temporary one per run. */
public final class Jenkins {

    private static Jenkins instance;

    private final List<Node> nodes = new CopyOnWriteArrayList<>();
    private final File rootDir;

    private Jenkins() throws IOException {
        rootDir = Files.createTempDirectory("jenkins-home").toFile();
    }

    /** Returns the current instance. */
    public static synchronized Jenkins get() {
        if (instance == null) {
            try {
                instance = new Jenkins();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    /** Returns the agents; agents are added to this list. */
    public List<Node> getNodes() {
        return nodes;
    }

    public File getRootDir() {
        return rootDir;
    }
}
