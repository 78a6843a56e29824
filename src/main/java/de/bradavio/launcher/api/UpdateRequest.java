/*
 * Request body sent to the launcher-update endpoint, reporting the launcher's operating system,
 * architecture and version. Its getters only return the fields that AbstractRequest stores.
 */
package de.bradavio.launcher.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable request body for the launcher
 */
@JsonDeserialize(builder = UpdateRequest.UpdateRequestBuilder.class)
public class UpdateRequest extends AbstractRequest {

    /**
     * @param os {@link Request#getOs()}
     * @param arch {@link Request#getArch()}
     * @param version {@link Request#getVersion()}
     */
    @Builder
    public UpdateRequest(@NotNull String os, @NotNull String arch, @NotNull String version) {
        super(os, arch, version);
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
     * Lombok fills in this empty class. The empty prefix lets Jackson call os(), arch() and
     * version() by JSON property name, then build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UpdateRequestBuilder {}
}
