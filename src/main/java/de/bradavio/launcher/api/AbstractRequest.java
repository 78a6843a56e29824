package de.bradavio.launcher.api;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable request body for the launcher
 */
public abstract class AbstractRequest implements Request {

    /**
     * These fields are final and set once in the constructor. Subclasses expose them through the
     * Request getters.
     */
    protected final String os;
    protected final String arch;
    protected final String version;

    /**
     * @param os {@link Request#getOs()}
     * @param arch {@link Request#getArch()}
     * @param version {@link Request#getVersion()}
     */
    public AbstractRequest(@NotNull String os, @NotNull String arch, @NotNull String version) {
        this.os = os;
        this.arch = arch;
        this.version = version;
    }
}
