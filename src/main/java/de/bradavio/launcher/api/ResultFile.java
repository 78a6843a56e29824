package de.bradavio.launcher.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * Jackson builds this through the Lombok builder, so the JSON keys must match the constructor
 * parameter names.
 */
@Builder
@Getter
@JsonDeserialize(builder = ResultFile.ResultFileBuilder.class)
public class ResultFile {
    /**
     * the filename of the file
     */
    private final String filename;
    /**
     * a list of sub directories
     */
    private final List<String> directories;
    /**
     * the hash algorithm (SHA-256, MD5 etc)
     */
    private final String algorithm;
    /**
     * the checksum of the file, used to validate its integrity
     */
    private final String checksum;
    /**
     * the download path of a file on the launcher service
     */
    private final String downloadPath;
    /**
     * size of the file
     */
    private final int size;

    /**
     * size is a primitive int, so a missing JSON value becomes 0 rather than null. Values above
     * Integer.MAX_VALUE cannot be represented.
     */
    public ResultFile(@NotNull String filename, @NotNull List<String> directories, @NotNull String algorithm, @NotNull String checksum,
                @NotNull String downloadPath, int size) {
        this.filename = filename;
        this.directories = directories;
        this.algorithm = algorithm;
        this.checksum = checksum;
        this.downloadPath = downloadPath;
        this.size = size;
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ResultFileBuilder {}
}
