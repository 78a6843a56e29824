/*
 * Immutable configuration holding a server URL, an optional JVM file and a list of files, which
 * Jackson reads through the Lombok builder.
 */
package de.bradavio.launcher.common.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import de.bradavio.launcher.api.ResultFile;

import java.util.List;

import lombok.Builder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Builder
@JsonDeserialize(builder = AppConfig.AppConfigBuilder.class)
public record AppConfig(String serverUrl, ResultFile jvm, List<ResultFile> files) {

	/**
	 * @return the server URL
	 */
	@NotNull
	public String serverUrl() {
		return serverUrl;
	}

	/**
	 * @return the {@link ResultFile} for the JVM or <code>null</code>
	 */
	@Nullable
	public ResultFile jvm() {
		return jvm;
	}

	@NotNull
	public List<ResultFile> files() {
		return files;
	}

	/**
	 * An empty prefix lets Jackson match JSON keys such as serverUrl directly to builder methods
	 * of the same name.
	 */
	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class AppConfigBuilder {
	}
}
