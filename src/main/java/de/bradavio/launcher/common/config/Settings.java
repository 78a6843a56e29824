/*
 * Immutable settings holding one flag, which Jackson builds through the Lombok builder. @With
 * produces modified copies.
 */
package de.bradavio.launcher.common.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;
import lombok.With;

@Getter
@Builder
@With
@JsonDeserialize(builder = Settings.SettingsBuilder.class)
public class Settings {
	private final boolean forceDownloadFromLocalServer;

	/**
	 * Names the constructor parameter so bean-aware tools can bind the property by name.
	 */
	@ConstructorProperties("forceDownloadFromLocalServer")
	public Settings(boolean forceDownloadFromLocalServer) {
		this.forceDownloadFromLocalServer = forceDownloadFromLocalServer;
	}

	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class SettingsBuilder {
	}
}
