/*
 * Resolves the launcher's working directory from the environment and derives fixed paths from it
 * for update files, JARs, the JVM, the application, the config and settings files, and the
 * certificate fingerprint store. The directory getters create their directory on demand and log
 * only when they actually created it.
 */
package de.bradavio.launcher.common.config;

import de.bradavio.tls.CertificateValidationStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@UtilityClass
@Log4j2
public class Configuration {

	public final File LAUNCHER_WORKING_DIR = launcherWorkingDir();
	public final File APP_CONFIG = appConfig();
	public final File SETTINGS = settingsFile();

	private final File UPDATE_DIR_FILE = new File(LAUNCHER_WORKING_DIR, "update");

	@NotNull
	private static File launcherWorkingDir() {
		String localAppData = System.getenv("LOCALAPPDATA");
		String userHome = System.getProperty("user.home");
		// A non-blank LOCALAPPDATA takes precedence. Otherwise a dot-prefixed folder under
		// user.home is used.
		if (StringUtils.isNotBlank(localAppData)) {
			return new File(Paths.get(localAppData).toAbsolutePath() + File.separator + "T2med");
		}
		return new File(Paths.get(userHome).toAbsolutePath() + File.separator + ".t2med");
	}

	@NotNull
	public File updateDir() {
		// mkdirs returns true only when it has just created the directory, so repeat calls stay
		// silent. A failed creation is silent as well.
		if (UPDATE_DIR_FILE.mkdirs()) {
			log.info("Verzeichnis für Updatedateien wurde angelegt.");
		}
		return UPDATE_DIR_FILE;
	}

	public void deleteUpdateDir() {
		// Failures are logged rather than thrown, so callers carry on even if the directory
		// remains.
		if (UPDATE_DIR_FILE.exists()) {
			try {
				FileUtils.deleteDirectory(UPDATE_DIR_FILE);
				log.info("Verzeichnis für Updatedateien wurde gelöscht.");
			} catch (IOException e) {
				log.error("Verzeichnis für Updatedateien konnte nicht gelöscht werden.", e);
			}
		}
	}

	@NotNull
	public File jarDir() {
		File jar = new File(LAUNCHER_WORKING_DIR, "jar");
		if (jar.mkdirs()) {
			log.info("Verzeichnis für JAR-Dateien wurde angelegt.");
		}
		return jar;
	}

	@NotNull
	public File jvmDir() {
		File jvm = new File(LAUNCHER_WORKING_DIR, "jvm");
		if (jvm.mkdirs()) {
			log.info("Verzeichnis für die Java Virtual Machine wurde angelegt.");
		}
		return jvm;
	}

	@NotNull
	public File appDir() {
		File app = new File(LAUNCHER_WORKING_DIR, "app");
		if (app.mkdirs()) {
			log.info("Arbeitsverzeichnis für die Anwendung wurde angelegt.");
		}
		return app;
	}

	@NotNull
	public CertificateValidationStore certificateValidationStore() {
		return new CertificateValidationStore(new File(LAUNCHER_WORKING_DIR, "fingerprint.store").getAbsolutePath());
	}

	@NotNull
	public File skipReconnectFile() {
		return new File(LAUNCHER_WORKING_DIR, "skipNextReconnect");
	}

	@NotNull
	private File appConfig() {
		return new File(LAUNCHER_WORKING_DIR, "appconfig.json");
	}

	@NotNull
	private File settingsFile() {
		return new File(LAUNCHER_WORKING_DIR, "settings.json");
	}
}
