package de.bradavio.launcher.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Builder
@Getter
@JsonDeserialize(builder = UpdateResult.UpdateResultBuilder.class)
public class UpdateResult {

    /**
     * Jackson matches these constants by name, so renaming one changes which JSON values
     * deserialize.
     */
    public enum Priority {
        NONE, OPTIONAL,
        REQUIRED
    }

    /**
     * the priority of an update
     */
    private final Priority priority;
    /**
     * the files of the update
     */
    private final List<ResultFile> files;
    /**
     * the command which will be executed on the system
     */
    private final String launchCommand;
    /**
     * The arguments which are provided to the Launch Command
     */
    private final List<String> launchArgs;
    /**
     * latest available version
     */
    private final String latestVersion;

    private final String notes;

    /**
     * launchCommand and notes may be null, while files and launchArgs are required. The lists are
     * stored as passed, not copied.
     */
    public UpdateResult(@NotNull Priority priority, @NotNull List<ResultFile> files, @Nullable String launchCommand,
                        @NotNull List<String> launchArgs, @NotNull String latestVersion, @Nullable String notes) {
        this.priority = priority;
        this.files = files;
        this.launchCommand = launchCommand;
        this.launchArgs = launchArgs;
        this.latestVersion = latestVersion;
        this.notes = notes;
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UpdateResultBuilder {}
}
