/*
 * Checks a server for a launcher update, downloads the listed files into the update directory, and
 * starts the setup process the update names. The update check and each file download are delegated
 * to the network manager. downloadUpdate runs on the supplied executor and leaves signature
 * verification to the caller through the returned suppliers. startLauncherSetup builds the
 * command, and launchUpdateProcess asks through a dialog before starting it.
 */
package de.bradavio.launcher.common;

import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.config.Configuration;
import de.bradavio.launcher.common.crypto.SignatureVerifier;
import de.bradavio.launcher.common.dialog.CommonDialogs;
import de.bradavio.launcher.common.exception.LauncherException;
import de.bradavio.launcher.common.exception.StartUpdateException;
import de.bradavio.launcher.common.network.AbstractNetworkManager;
import de.bradavio.launcher.common.util.VariableUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Log4j2
public class LauncherUpdater {

	private final ExecutorService executor;
	private final boolean forceDownloadFromLocalServer;
	private final AbstractNetworkManager networkManager;

	public LauncherUpdater(@NotNull AbstractNetworkManager networkManager, @NotNull ExecutorService executor, boolean forceDownloadFromLocalServer) {
		this.networkManager = networkManager;
		this.executor = executor;
		this.forceDownloadFromLocalServer = forceDownloadFromLocalServer;
	}

	@NotNull
	public CompletableFuture<UpdateResult> checkForUpdate(@NotNull InetAddress host, int port, @Nullable String station) {
		// The endpoint path is fixed, and the local-server flag comes from construction time.
		return networkManager.checkForUpdate(host, port, "/aps/rest/launcher", station, forceDownloadFromLocalServer);
	}

	public CompletableFuture<List<Supplier<CompletableFuture<SignatureVerifier.VerificationResult>>>> downloadUpdate(@NotNull UpdateResult updateResult, @NotNull BiConsumer<String, Long> downloadedBytes) {
		// Downloads run one at a time: a sequential stream passes each file through both map steps
		// before taking the next, so each download is awaited before the next one is requested.
		// Any failure becomes a LauncherException, which makes the returned future complete
		// exceptionally.
		return CompletableFuture.supplyAsync(() -> {
			return updateResult.getFiles().stream()
					.map(file -> networkManager.download(URI.create(file.getDownloadPath()), updateFile(file.getFilename()), file.getAlgorithm(), file.getChecksum(), downloadedBytes))
					.map(future -> {
						try {
							return future.get();
						} catch (InterruptedException | ExecutionException e) {
							throw new LauncherException("Fehler beim Herunterladen des Updates.", e);
						}
					})
					.collect(Collectors.toList());
		}, executor);
	}

	@NotNull
	private static File updateFile(@NotNull String filename) {
		File updateDir = Configuration.updateDir();
		Path base = updateDir.toPath().toAbsolutePath().normalize();
		// Normalizing removes dot segments. A name such as ../x.jar resolves outside base and is
		// rejected, and a name of . resolves to base itself and is also rejected.
		Path target = base.resolve(filename).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new LauncherException("Fehler beim Herunterladen des Updates.", new IOException("Ungültiger Dateiname: " + filename));
		}
		return new File(updateDir, filename);
	}

	public boolean startLauncherSetup(@NotNull UpdateResult updateResult, @Nullable Runnable beforeUpdate) {
		ProcessBuilder processBuilder = new ProcessBuilder();
		// The setup runs with the update directory as its working directory, which is where
		// downloadUpdate placed the files.
		processBuilder.directory(Configuration.updateDir());
		List<String> commands = new ArrayList<>();
		commands.add(updateResult.getLaunchCommand());
		commands.addAll(updateResult.getLaunchArgs());
		processBuilder.command(commands.stream()
				.map(VariableUtil::replaceVariables)
				.collect(Collectors.toList()));
		return launchUpdateProcess(updateResult, processBuilder, beforeUpdate);
	}

	private boolean launchUpdateProcess(@NotNull UpdateResult updateResult, @NotNull ProcessBuilder processBuilder, @Nullable Runnable beforeUpdate) {
		boolean doContinue = CommonDialogs.showUpdateDialog(updateResult);
		if (doContinue) {
			try {
				// beforeUpdate runs before the process starts, so it has already run if start
				// throws. The process is started without waiting for it to finish.
				if (beforeUpdate != null) {
					beforeUpdate.run();
				}
				processBuilder.start();
				return true;
			} catch (IOException e) {
				throw new StartUpdateException(e);
			}
		}
		return false;
	}

}
