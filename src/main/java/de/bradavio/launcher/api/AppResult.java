/*
 * Response of the app-update endpoint, holding the server URL, the version, the JVM file, the
 * listed files, the relative path to Java, and the JVM and application arguments. Every field is
 * final and readable only through the Lombok getters.
 */
package de.bradavio.launcher.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

@Builder
@Getter
@JsonDeserialize(builder = AppResult.AppResultBuilder.class)
public class AppResult {

    private final String serverUrl;

    private final String version;

    private final ResultFile jvm;

    private final List<ResultFile> files;

    private final List<String> relativePathToJava;

    private final List<String> jvmArgs;

    private final List<String> appArgs;

    public AppResult(@NotNull String serverUrl, @NotNull String version, @NotNull ResultFile jvm, @NotNull List<ResultFile> files,
                     @NotNull List<String> relativePathToJava, @NotNull List<String> jvmArgs, @NotNull List<String> appArgs) {
        this.serverUrl = serverUrl;
        this.version = version;
        this.jvm = jvm;
        // The lists are stored as passed and not copied, so any later change the caller makes to
        // them shows through the getters.
        this.files = files;
        this.relativePathToJava = relativePathToJava;
        this.jvmArgs = jvmArgs;
        this.appArgs = appArgs;
    }


    /**
     * With the empty prefix, Jackson maps a JSON property such as serverUrl to the builder method
     * serverUrl() and then calls build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AppResultBuilder {}
}
