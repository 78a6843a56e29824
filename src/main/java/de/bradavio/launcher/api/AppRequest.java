package de.bradavio.launcher.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable Request Object which the Launcher will request against the Launcher Service
 */
@JsonDeserialize(builder = AppRequest.AppRequestBuilder.class)
public class AppRequest extends AbstractRequest {

    /**
     * This may be null. Unlike the inherited fields, it is optional in the request body.
     */
    private final String targetArch;

    /**
     * @param os {@link Request#getOs()}
     * @param arch {@link Request#getArch()}
     * @param version {@link Request#getVersion()}
     * @param targetArch {@link AppRequest#getTargetArch()}
     */
    @Builder
    public AppRequest(@NotNull String os, @NotNull String arch, @NotNull String version, @Nullable String targetArch) {
        super(os, arch, version);
        this.targetArch = targetArch;
    }

    @Override
    public @NotNull String getOs() {
        return os;
    }

    @Override
    public @NotNull String getArch() {
        return arch;
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    /**
     * @return The desired architecture
     */
    public @Nullable String getTargetArch() {
        return targetArch;
    }

    /**
     * The empty prefix lets Jackson call the Lombok builder methods, which are named after the
     * constructor parameters. So the JSON keys must be os, arch, version and targetArch.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AppRequestBuilder {
    }
}
