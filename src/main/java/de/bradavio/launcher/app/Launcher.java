/*
 * Finds out whether a newer launcher exists on a server, then downloads, verifies and starts the
 * client application that the server describes, including its Java runtime. One update check
 * followed by one app download runs either when the caller asks for it or five seconds after
 * start, once a server URL has been saved. Both paths hand their steps to a single-thread executor
 * as CompletableFuture stages, so later stages run one after another. The fields totalSize and
 * downloadedFiles hold download progress and are reset before each download batch. The saved app
 * config file serves two purposes: it is a cache used to skip downloads, and it lists the files to
 * keep during cleanup.
 */
package de.bradavio.launcher.app;

import de.bradavio.launcher.api.AppResult;
import de.bradavio.launcher.api.ResultFile;
import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.app.dialog.Dialogs;
import de.bradavio.launcher.app.network.LauncherNetworkManager;
import de.bradavio.launcher.app.state.LauncherStateMutator;
import de.bradavio.launcher.app.util.ExceptionHandler;
import de.bradavio.launcher.common.LauncherUpdater;
import de.bradavio.launcher.common.UpdateChoice;
import de.bradavio.launcher.common.config.AppConfig;
import de.bradavio.launcher.common.config.Configuration;
import de.bradavio.launcher.common.config.Settings;
import de.bradavio.launcher.common.crypto.SignatureVerifier;
import de.bradavio.launcher.common.dialog.CommonDialogs;
import de.bradavio.launcher.common.exception.DownloadException;
import de.bradavio.launcher.common.exception.JavaRuntimeException;
import de.bradavio.launcher.common.exception.LauncherException;
import de.bradavio.launcher.common.exception.StartAppException;
import de.bradavio.launcher.common.exception.StartUpdateException;
import de.bradavio.launcher.common.util.JacksonMapper;
import de.bradavio.launcher.common.util.VariableUtil;
import de.bradavio.tls.CertificateValidationDelegate;
import de.bradavio.tls.CertificateValidationStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the network manager, the executors and the progress state shared by the update path and
 * the app path; every asynchronous step reports to the UI through stateMutator.
 */
@Log4j2
public class Launcher {

    public static final int DEFAULT_PORT = 16567;

    private final LauncherNetworkManager networkManager;
    /**
     * Single thread, so every stage submitted with this executor runs in sequence, including
     * blocking waits on downloads and JVM extraction.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used only to delay the automatic connect set up by startClientIfServerAvailable;
     * cancelAutomaticStart can cancel that delayed task.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private final LauncherStateMutator stateMutator;
    /**
     * Maps each filename to the latest byte count reported for it, so repeated progress callbacks
     * for the same file replace its value rather than add to it.
     */
    private final ConcurrentHashMap<String, Long> downloadedFiles = new ConcurrentHashMap<>();

    /**
     * The same instance goes to the network manager, so local checks and download checks use one
     * verifier.
     */
    private final SignatureVerifier verifier = new SignatureVerifier();

    /**
     * Read again on each call, so a changed forceDownloadFromLocalServer setting applies to the
     * next update check or app download.
     */
    private final Supplier<Settings> settingsReader;

    /**
     * Set from the saved app config by startClientIfServerAvailable; it stays null when no valid
     * server URL is stored.
     */
    private URL url;
    /**
     * The pending automatic-start task, or null when no automatic start was scheduled.
     */
    private ScheduledFuture<?> schedule;
    /**
     * Sum of the expected sizes for the current download batch; it is the denominator for progress
     * percentages in addProgress.
     */
    private long totalSize = 0;

    // CHECKSTYLE:OFF
    Launcher(final @NotNull CertificateValidationDelegate certDelegate,
             final @NotNull CertificateValidationStore certStore,
             final @NotNull LauncherStateMutator stateMutator,
             final @Nullable String launcherVersion,
             final @NotNull Supplier<Settings> settingsReader) {
        // The state mutator and settings supplier are stored before anything else, so later calls
        // can use them; the network manager is created last with the shared verifier.
        this.stateMutator = stateMutator;
        this.settingsReader = settingsReader;
        // When no version is given, the log shows "(unbekannt)" instead of null.
        log.info(String.format("Praxora Launcher, Version %s.", launcherVersion != null ? launcherVersion : "(unbekannt)"));
        networkManager = new LauncherNetworkManager(certDelegate, certStore, launcherVersion, this.verifier);
    }
    // CHECKSTYLE:ON

    static void extractJVM(final @NotNull File source,
                           final @NotNull File target) throws IOException, ArchiveException, CompressorException {
        // Zip files are read directly. Any other file goes through CompressorStreamFactory, which
        // detects the compression format by looking at the leading bytes. Both factories need a
        // stream that supports mark/reset for that detection, which is why each layer is wrapped
        // in a BufferedInputStream when needed.
        try (final var inputStream = FileUtils.openInputStream(source);
             final var uncompressedStream = shouldNotWrapInCompressStream(source)
                 ? inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream)
                 : new CompressorStreamFactory().createCompressorInputStream(inputStream.markSupported()
                     ? inputStream
                     : new BufferedInputStream(inputStream)
                 );
             var archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream(uncompressedStream.markSupported()
                 ? uncompressedStream
                 : new BufferedInputStream(uncompressedStream))
        ) {
            // Entries are handled in archive order; the loop ends when getNextEntry returns null.
            ArchiveEntry entry = archiveInputStream.getNextEntry();
            while (Objects.nonNull(entry)) {
                // Every entry name is checked against the target directory before anything is
                // written.
                final var fileOrDirectory = resolveEntry(target, entry.getName());
                if (entry.isDirectory()) {
                    // mkdirs returns false when the directory already exists, so the log line
                    // appears only for directories created now.
                    if (fileOrDirectory.mkdirs()) {
                        log.info(String.format("Verzeichnis \"%s\" wurde angelegt.", entry.getName()));
                    }
                } else {
                    // The archive stream is positioned at the current entry's data, so the copy
                    // writes only that entry's bytes; FileUtils creates missing parent
                    // directories.
                    try (final var fileOutputStream = FileUtils.openOutputStream(fileOrDirectory)) {
                        IOUtils.copy(archiveInputStream, fileOutputStream);

                        // Executable bits are set right after the bytes are written, while the
                        // file is still open; failing to set them aborts the whole extraction with
                        // an IOException.
                        if (shouldMarkAsExecutable(fileOrDirectory)) {
                            if (!fileOrDirectory.setExecutable(true)) {
                                throw new IOException(String.format("Datei \"%s\" konnte nicht als ausführbar markiert werden.", fileOrDirectory.getName()));
                            }
                            log.info(String.format("Datei \"%s\" wurde als ausführbar markiert.", fileOrDirectory.getName()));
                        }
                    }
                }
                entry = archiveInputStream.getNextEntry();
            }
        }
    }

    /**
     * Builds the output file and compares canonical paths. For example, an entry "../x" under
     * target "/jvm" resolves to "/x", does not start with "/jvm" and is rejected.
     */
    private static File resolveEntry(final @NotNull File target,
                                     final @NotNull String entryName) throws IOException {
        final File file = new File(target, entryName);
        // Canonical paths resolve ".." parts and symbolic links before the prefix check.
        // Path.startsWith compares whole name elements, so "/jvm2" does not count as being inside
        // "/jvm".
        if (!file.getCanonicalFile().toPath().startsWith(target.getCanonicalFile().toPath())) {
            throw new IOException(String.format("Archiveintrag \"%s\" liegt außerhalb des Zielverzeichnisses.", entryName));
        }
        return file;
    }

    /**
     * Only the file name extension decides this, case-insensitively; "JDK.ZIP" also skips the
     * compressor layer.
     */
    private static boolean shouldNotWrapInCompressStream(final @NotNull File source) {
        return source.getName().toLowerCase().endsWith(".zip");
    }

    /**
     * Only on Unix-like systems. A file qualifies when the text of its parent path ends in "bin",
     * e.g. "jvm/jdk/bin/java". It also qualifies when its path ends in ".dylib", ".dylib.6" or
     * "jspawnhelper". This is plain string matching on the path.
     */
    private static boolean shouldMarkAsExecutable(File file) {
        return SystemUtils.IS_OS_UNIX &&
            (StringUtils.substringBeforeLast(file.getPath(), File.separator).endsWith("bin")
                || file.getPath().endsWith(".dylib")
                || file.getPath().endsWith("jspawnhelper")
                || file.getPath().endsWith(".dylib.6"));
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Resolves the host and asks LauncherUpdater for an update result. It then passes that result
     * to the consumer from downloadUpdate on the executor; onSuccess runs only when there is no
     * update or the user skips it.
     */
    public void checkForUpdate(final @NotNull String hostname,
                               final int port,
                               final @NotNull Runnable onSuccess) {
        try {
            stateMutator.startActivity("Prüfe auf Updates...", hostname);
            // A new updater is made per check, with the current force-local-download setting.
            final LauncherUpdater updater = new LauncherUpdater(networkManager, executor, settingsReader.get().isForceDownloadFromLocalServer());
            log.info(String.format("Bestimme Internetadresse für Hostname \"%s\"...", hostname));
            // Resolution happens synchronously on the calling thread, so UnknownHostException is
            // caught below rather than inside the future chain.
            final InetAddress inetAddress = InetAddress.getByName(hostname);
            log.info(String.format("Internetadresse für Hostname \"%s\" ist \"%s\".", hostname, inetAddress.toString()));
            // The station id is looked up from the resolved address and sent with the update
            // request.
            updater.checkForUpdate(inetAddress, port, computeStation(inetAddress))
                .exceptionally(throwable -> {
                    ExceptionHandler.handleLauncherException(throwable, log, stateMutator, (ex, message) -> {
                        Dialogs.showException(ex, message);
                        return null;
                    });
                    // Returning null lets the chain continue; downloadUpdate treats a null result
                    // as an already handled failure.
                    return null;
                })
                .thenAcceptAsync(downloadUpdate(onSuccess, updater),
                    executor
                );
        } catch (final UnknownHostException e) {
            // Only a failure to resolve the host reaches this block; errors during the check
            // itself are handled in the exceptionally stage above.
            log.error("Fehler beim Auflösen des Zielhosts für die Updateprüfung.", e);
            stateMutator.error("Beim Prüfen auf Updates ist ein Fehler aufgetreten.");
            Dialogs.showException(e, "Fehler beim Auflösen des Zielhosts für die Updateprüfung.");
        }
    }

    /**
     * Builds the step that acts on an update check result: nothing to do, the user cancels, the
     * user skips, or the update is downloaded, verified and installed.
     */
    @NotNull
    private Consumer<UpdateResult> downloadUpdate(final @NotNull Runnable onSuccess,
                                                  final @NotNull LauncherUpdater updater) {
        return updateResult -> {
            if (updateResult == null) {
                // the failed update check was already handled by exceptionally
                return;
            }
            // With priority NONE no dialog is shown and the caller's follow-up runs immediately.
            if (updateResult.getPriority() == UpdateResult.Priority.NONE) {
                stateMutator.activityFinished("Es liegt kein Update vor.");
                log.info("Es liegt kein Update vor.");
                onSuccess.run();
            } else {
                log.info(String.format("Es liegt ein Update auf Version %s vor.", updateResult.getLatestVersion()));

                // The user's choice from this dialog selects one of the branches below.
                final UpdateChoice choice = Dialogs.showDownloadUpdateDialog(updateResult);
                switch (choice) {
                    // Cancelling ends the activity without running onSuccess, so the app download
                    // that would follow is not started.
                    case CANCEL -> {
                        log.info("Update wurde abgebrochen.");
                        stateMutator.activityFinished("Update wurde abgebrochen.", null);
                    }
                    case UPDATE -> {
                        log.info("Update wird heruntergeladen...");
                        stateMutator.startActivity("Lade Update herunter...");
                        // Sums the int sizes of all update files into totalSize. For example,
                        // files of 300 and 700 bytes give 1000, so 250 downloaded bytes show as 25
                        // percent.
                        totalSize = updateResult.getFiles().stream().map(ResultFile::getSize).reduce(0, Integer::sum);
                        // Clears counts from any earlier batch so that they do not inflate the new
                        // percentage.
                        downloadedFiles.clear();
                        updater.downloadUpdate(
                                updateResult,
                                this::addProgress
                            )
                            .thenApplyAsync(suppliers -> {
                                // No executor is given to this stage, so it runs on the common
                                // pool rather than the single launcher thread.
                                log.info("Update wurde erfolgreich heruntergeladen. Signatur wird geprüft...");
                                stateMutator.startActivity("Update wurde erfolgreich heruntergeladen. Signatur wird geprüft...");
                                // Each supplier yields a verification future whose result is
                                // waited for. All results are collected before the check, so every
                                // file is verified even after one development signature has been
                                // found.
                                return suppliers.stream().map(Supplier::get).map(future -> {
                                    try {
                                        return future.get() == SignatureVerifier.VerificationResult.DEVELOPMENT;
                                    } catch (InterruptedException | ExecutionException e) {
                                        throw new LauncherException("Signaturprüfung ist fehlgeschlagen.");
                                    }
                                }).collect(Collectors.toList()).contains(true);
                            })
                            .thenAcceptAsync(devSignature -> {
                                // A development signature needs the user's approval. Declining
                                // ends in an error state and leaves the launcher running without
                                // installing.
                                if (devSignature && !CommonDialogs.showDevelopSignatureDialog()) {
                                    log.error("Update wird nicht durchgeführt.");
                                    stateMutator.error("Das Update wird nicht durchgeführt.");
                                } else {
                                    // The setup is started with the downloaded result. On success
                                    // the JavaFX application exits, presumably so the running
                                    // launcher can be replaced.
                                    final boolean updateStarted = updater.startLauncherSetup(updateResult, null);
                                    if (updateStarted) {
                                        Platform.exit();
                                    } else {
                                        log.info("Update wurde nicht gestartet.");
                                        stateMutator.activityFinished("Das Update wurde abgebrochen.", null);
                                    }
                                }
                            }, executor)
                            .exceptionally(throwable -> {
                                // Catches failures from download, verification and setup start.
                                // The update error dialog appears only when some cause in the
                                // chain is a StartUpdateException.
                                ExceptionHandler.handleLauncherException(throwable, log, stateMutator, (ex, message) -> {
                                    stateMutator.error("Das Update konnte nicht gestartet werden.");
                                    return ExceptionHandler.runWhenAnyCauseMatchesExceptionType(ex, StartUpdateException.class, e -> {
                                        Dialogs.showUpdateErrorDialog(updateResult);
                                        return null;
                                    });
                                });

                                return null;
                            });
                    }
                    // Skipping behaves like having no update: the follow-up action still runs.
                    case SKIP -> {
                        log.info("Update wurde übersprungen...");
                        stateMutator.activityFinished("Update wurde übersprungen.");
                        onSuccess.run();
                    }
                    // Any other choice value ends the check without action or state change.
                    default -> {
                        // do nothing
                    }
                }
            }
        };
    }

    /**
     * Fetches the app description, checks the local JVM and files, downloads only what is missing
     * or stale, and then starts the client. Each step is a stage on the executor.
     */
    public void downloadAndStartApp(final @NotNull String hostname,
                                    final int port) {
        try {
            // The config is read once, before any download. The JVM and file checks compare
            // against the state of the previous successful start.
            final AppConfig appConfig = getAppConfig();
            final InetAddress inetAddress = InetAddress.getByName(hostname);
            final String station = computeStation(inetAddress);
            networkManager
                .requestAppInfo(inetAddress, port, "/aps/rest/launcher", null, station,
                    settingsReader.get().isForceDownloadFromLocalServer())
                .thenComposeAsync(appResult -> {
                    // The JVM check runs first and its result is carried along with the app result
                    // as a Pair.
                    stateMutator.startActivity("Prüfe lokale Java Runtime...");
                    return isJVMDownloadRequired(appResult, appConfig)
                        .thenApplyAsync(jvmDownloadRequired -> Pair.of(appResult, jvmDownloadRequired), executor);
                }, executor)
                .thenComposeAsync(result -> {
                    // The file check result is added to form a Triple of app result, JVM flag and
                    // files to download.
                    stateMutator.startActivity("Prüfe lokale Clientdateien...");
                    return getDownloadFiles(result.getKey(), appConfig)
                        .thenApplyAsync(toDownload -> Triple.of(result.getKey(), result.getValue(), toDownload), executor);
                }, executor)
                .thenAcceptAsync(result -> {
                    final AppResult appResult = result.getLeft();
                    final Boolean jvmDownloadRequired = result.getMiddle();
                    final List<ResultFile> toDownload = result.getRight();

                    // Reset here because this field may still hold the total from an earlier
                    // update download.
                    this.totalSize = 0;
                    if (jvmDownloadRequired) {
                        this.totalSize += appResult.getJvm().getSize();
                    }

                    // When nothing is missing, the app starts directly, without JVM extraction or
                    // signature prompts.
                    if (toDownload.isEmpty() && !jvmDownloadRequired) {
                        startApp(appResult, false);
                    } else {
                        stateMutator.startActivity("Praxora Client wird heruntergeladen...");
                        log.info("Praxora Client wird heruntergeladen...");

                        downloadedFiles.clear();
                        // File sizes are added to any JVM size already counted. For example, a 50
                        // MB JVM and 10 MB of files give a 60 MB total for progress.
                        this.totalSize += toDownload.stream().map(ResultFile::getSize).reduce(0, Integer::sum);

                        // The future completes with true when any downloaded file has a
                        // development signature.
                        downloadFilesFuture(appResult, jvmDownloadRequired, toDownload)
                            .thenAcceptAsync(devSignature -> {
                                // A development signature starts the app only when the user
                                // confirms the dialog; otherwise the state shows an error.
                                if (devSignature) {
                                    if (CommonDialogs.showDevelopSignatureDialog()) {
                                        startApp(appResult, jvmDownloadRequired);
                                    } else {
                                        stateMutator.error("Praxora Client wird nicht gestartet.");
                                    }
                                } else {
                                    startApp(appResult, jvmDownloadRequired);
                                }
                            }, executor)
                            .exceptionally(throwable -> {
                                // Covers download, verification and start failures of this inner
                                // chain. The original throwable is shown, not the unwrapped cause
                                // passed to the callback.
                                ExceptionHandler.handleLauncherException(throwable, log, stateMutator, (ex, message) -> {
                                    Dialogs.showException(throwable, message);
                                    return null;
                                });
                                return null;
                            });
                    }
                }, executor)
                .exceptionally(throwable -> {
                    // Covers failures in the app info request and in the JVM and file checks.
                    // Failures inside the download chain are handled by its own exceptionally
                    // stage.
                    ExceptionHandler.handleLauncherException(throwable, log, stateMutator, (ex, message) -> {
                        Dialogs.showException(throwable, message);
                        return null;
                    });
                    return null;
                });
        } catch (IOException e) {
            // UnknownHostException from resolving the host is an IOException and ends up here.
            log.error("Fehler beim Aktualisieren des Praxora Clients.", e);
            stateMutator.error("Beim Aktualisieren des Praxora Clients ist ein Fehler aufgetreten.");
            Dialogs.showException(e, "Beim Aktualisieren des Praxora Clients ist ein Fehler aufgetreten.");
        }
    }

    /**
     * Looks up the station id for the server address in the file stationen.xml in the app
     * directory. It returns null when the file is absent or has no entry for that address.
     */
    @Nullable
    private String computeStation(final @NotNull InetAddress inetAddress) {
        // The file is read again on each call, so edits take effect on the next check without a
        // restart.
        final File stationenFile = new File(Configuration.appDir(), "stationen.xml");
        if (stationenFile.exists() && stationenFile.isFile()) {
            final HashMap<String, String> stationen = new HashMap<>();
            try {
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                // no external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                final SAXParser saxParser = factory.newSAXParser();

                // Only "station" elements are used; their server attribute becomes the key and
                // their objectId the value. A later entry with the same server replaces an earlier
                // one.
                final DefaultHandler handler = new DefaultHandler() {
                    @Override
                    public void startElement(final String uri,
                                             final String localName,
                                             final String qName,
                                             final Attributes attributes) throws SAXException {
                        super.startElement(uri, localName, qName, attributes);
                        if (qName.equals("station")) {
                            final String objectId = attributes.getValue("objectId");
                            final String server = attributes.getValue("server");
                            stationen.put(server, objectId);
                        }
                    }
                };

                // If parsing fails partway, the error is logged and the entries read up to that
                // point are still used for the lookup.
                saxParser.parse(stationenFile, handler);
            } catch (IOException | ParserConfigurationException | SAXException e) {
                log.error("Fehler beim Lesen der Stationendatei", e);
            }
            return stationen.get(inetAddress.getHostAddress());
        } else {
            return null;
        }
    }

    /**
     * Downloads the listed files into the jar directory and, when requested, the JVM archive into
     * the JVM directory. It then waits for all downloads and all signature checks. The result is
     * true if any check reports DEVELOPMENT.
     */
    @NotNull
    private CompletableFuture<Boolean> downloadFilesFuture(final @NotNull AppResult appResult,
                                                           final boolean downloadJVM,
                                                           final @NotNull List<ResultFile> toDownload) {
        return CompletableFuture.supplyAsync(() -> {
            // All file downloads are started before any of them is waited for, so they can run at
            // the same time.
            final List<CompletableFuture<Supplier<CompletableFuture<SignatureVerifier.VerificationResult>>>> downloadFutures = toDownload.stream()
                .map(file -> networkManager.download(
                    URI.create(file.getDownloadPath()),
                    new File(Configuration.jarDir(), file.getFilename()),
                    file.getAlgorithm(),
                    file.getChecksum(),
                    this::addProgress
                ))
                .collect(Collectors.toList());
            // The JVM directory is emptied before the new archive arrives, which also removes the
            // previously extracted runtime. A failure to clean is only logged.
            if (downloadJVM) {
                try {
                    // Any download failure becomes a DownloadException, which fails the whole
                    // future and skips the signature checks.
                    FileUtils.cleanDirectory(Configuration.jvmDir());
                } catch (IOException e) {
                    log.error(e, e);
                }
                final ResultFile jvm = appResult.getJvm();
                downloadFutures.add(networkManager.download(URI.create(jvm.getDownloadPath()), new File(Configuration.jvmDir(), jvm.getFilename()),
                    jvm.getAlgorithm(), jvm.getChecksum(), this::addProgress));
            }
            // Waits for each download in list order. Downloads that complete with null give no
            // supplier and are left out of the signature checks.
            final List<Supplier<CompletableFuture<SignatureVerifier.VerificationResult>>> verifications = downloadFutures.stream()
                .map(future -> {
                    try {
                        return future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        log.error(e, e);
                        throw new DownloadException(e);
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

            stateMutator.startActivity("Praxora Client wurde erfolgreich heruntergeladen. Prüfe Signaturen...");

            // Every verification is awaited before contains runs. A failure or interruption in any
            // of them becomes a LauncherException.
            final boolean devSignature = verifications.stream().map(verification -> {
                try {
                    return verification.get().get() == SignatureVerifier.VerificationResult.DEVELOPMENT;
                } catch (InterruptedException | ExecutionException e) {
                    log.error(e, e);
                    throw new LauncherException("Signaturprüfung ist fehlgeschlagen.", e);
                }
            }).collect(Collectors.toList()).contains(true);

            stateMutator.activityFinished("Signaturprüfung abgeschlossen.");
            // True makes the caller ask the user before starting the app.
            return devSignature;
        }, executor);
    }

    /**
     * Chooses the server-listed files that must be downloaded. A file is skipped only when it
     * exists locally, is recorded in the saved config with the same algorithm and checksum, and
     * verifies with a result other than ERROR or UNVERIFIED.
     */
    @NotNull
    private CompletableFuture<List<ResultFile>> getDownloadFiles(final @NotNull AppResult appResult,
                                                                 final @Nullable AppConfig appConfig) {
        // No executor is given here, so the filtering and local signature checks run on the common
        // pool.
        return CompletableFuture.supplyAsync(() -> appResult.getFiles().stream().filter(file -> {
                // Without a saved config, or when the file is missing from the jar directory, the
                // file is always downloaded.
                if (appConfig == null || !new File(Configuration.jarDir(), file.getFilename()).exists()) {
                    return true;
                }

                // Matches by filename only; a file that is on disk but not listed in the saved
                // config falls through to orElse(true) and is downloaded.
                final Optional<ResultFile> saved = appConfig.files().stream()
                    .filter(savedFile -> savedFile.getFilename().equals(file.getFilename()))
                    .findAny();

                // The local file is verified against the saved checksum, while the saved checksum
                // is compared with the server's. For example, if a saved "abc" equals the server's
                // "abc" and the file verifies, the file is kept.
                return saved.map(resultFile -> {
                    if (resultFile.getAlgorithm().equals(file.getAlgorithm())) {
                        final SignatureVerifier.VerificationResult verificationResult =
                            verifier.verify(new File(Configuration.jarDir(), resultFile.getFilename()), resultFile.getChecksum(), resultFile.getAlgorithm());
                        // download if checksums do not match or verification failed
                        return !resultFile.getChecksum().equals(file.getChecksum())
                            || verificationResult == SignatureVerifier.VerificationResult.ERROR
                            || verificationResult == SignatureVerifier.VerificationResult.UNVERIFIED;
                    } else {
                        return true;
                    }
                }).orElse(true);
            }).collect(Collectors.toList())
        );
    }

    @NotNull
    private CompletableFuture<Boolean> isJVMDownloadRequired(final @NotNull AppResult appResult,
                                                             final @Nullable AppConfig appConfig) {
        return CompletableFuture.supplyAsync(() -> {
            // The first check is whether the java executable exists at the server-given relative
            // path, e.g. ["bin","java"] joined under the JVM directory. If it is missing, a
            // download is required regardless of the config.
            if (!new File(Configuration.jvmDir(), StringUtils.join(appResult.getRelativePathToJava(), File.separator)).exists()) {
                return true;
            }
            // Without a saved config there is nothing to compare against, so the JVM is
            // downloaded.
            if (appConfig == null) {
                return true;
            }
            final ResultFile jvm = appConfig.jvm();
            // The saved archive must still be on disk, since cleanupFiles keeps it for this check.
            // Its algorithm and checksum must match the server's, and its verification must be
            // neither ERROR nor UNVERIFIED.
            if (jvm != null && new File(Configuration.jvmDir(), jvm.getFilename()).exists()) {
                if (StringUtils.equals(jvm.getAlgorithm(), appResult.getJvm().getAlgorithm())) {
                    final SignatureVerifier.VerificationResult verificationResult =
                        verifier.verify(new File(Configuration.jvmDir(), jvm.getFilename()), jvm.getChecksum(), jvm.getAlgorithm());
                    // download if checksums do not match or verification failed
                    return !StringUtils.equals(jvm.getChecksum(), appResult.getJvm().getChecksum())
                        || verificationResult == SignatureVerifier.VerificationResult.ERROR
                        || verificationResult == SignatureVerifier.VerificationResult.UNVERIFIED;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        });
    }

    /**
     * Extracts the downloaded JVM archive into the JVM directory itself. Any archive, compression
     * or IO error becomes a JavaRuntimeException after it is logged.
     */
    private void unpackJvm(final @NotNull ResultFile jvm) {
        final var jvmFile = new File(Configuration.jvmDir(), jvm.getFilename());
        try {
            stateMutator.startActivity("Java Runtime wird entpackt...");
            extractJVM(jvmFile, Configuration.jvmDir());
            stateMutator.activityFinished("Java Runtime wurde entpackt.");
        } catch (ArchiveException | IOException | CompressorException e) {
            log.error(e, e);
            throw new JavaRuntimeException(e);
        }
    }

    /**
     * Starts the client process; when extractJVM is true, the JVM archive is unpacked on the
     * executor first.
     */
    private void startApp(final @NotNull AppResult appResult,
                          final boolean extractJVM) {

        // The steps below run in a fixed order. The config is written before cleanup because
        // cleanupFiles reads it to decide which files to keep.
        final Runnable start = () -> {
            updateAppConfig(appResult);
            cleanupFiles();

            log.info("Praxora wird gestartet...");
            stateMutator.startActivity("Praxora wird gestartet...");
            final var processBuilder = new ProcessBuilder();
            final List<String> commands = new ArrayList<>();
            // The executable is the absolute JVM directory plus the server-given relative path;
            // JVM arguments and app arguments follow in that order.
            commands.add(Configuration.jvmDir().getAbsolutePath() + File.separator + String.join(File.separator, appResult.getRelativePathToJava()));
            commands.addAll(appResult.getJvmArgs());
            commands.addAll(appResult.getAppArgs());

            // Every argument, including the executable path, goes through variable replacement.
            // The process runs with the app directory as its working directory.
            processBuilder.command(commands.stream().map(VariableUtil::replaceVariables).collect(Collectors.toList()));
            processBuilder.directory(Configuration.appDir());
            try {
                // The process is given this many seconds to show that it stays up.
                final long timeout = 2;
                // waitFor returns true when the process has already ended within the timeout, so a
                // process that exits within 2 seconds counts as a failed start. One still running
                // after 2 seconds counts as a success.
                final boolean programCrashed = processBuilder.start().waitFor(timeout, TimeUnit.SECONDS);

                if (programCrashed) {
                    // if program stops before timeout is reached.
                    log.error(String.format(
                        "Es gab ein Problem beim Starten des Clients. Der Client lief bereits nach %s Sekunden nicht mehr.",
                        timeout));
                    throw new StartAppException("Der Client konnte nicht erfolgreich gestartet werden.");
                } else {
                    // the app is running
                    deleteSkipNextReconnectFile();
                    // Exiting the launcher does not stop the started client process.
                    Platform.exit();
                }
            } catch (IOException | InterruptedException | StartAppException e) {
                handleException(e);
            }
        };

        // When extracting, start runs only if unpacking completes normally. If it throws, the
        // error is handled here and rethrown, so the future fails and start is skipped.
        if (extractJVM) {
            CompletableFuture.runAsync(() -> {
                    try {
                        unpackJvm(appResult.getJvm());
                    } catch (Exception e) {
                        handleException(e);
                        throw e;
                    }
                }, executor
            ).thenRun(start);
        } else {
            start.run();
        }
    }

    /**
     * Removes the skip-reconnect marker file, if present, after a successful start; a failed
     * delete is only logged.
     */
    private void deleteSkipNextReconnectFile() {
        if (Configuration.skipReconnectFile().exists()) {
            log.info("Stelle automatisches Verbinden beim nächsten Start wieder her...");
            if (Configuration.skipReconnectFile().delete()) {
                log.info("Automatisches Verbinden beim nächsten Start wiederhergestellt.");
            } else {
                log.error("Automatisches Verbinden beim nächsten Start konnte nicht wiederhergestellt werden.");
            }
        }
    }

    /**
     * Logs the exception and passes it to the shared launcher exception handling, which shows it
     * in an exception dialog.
     */
    private void handleException(final Exception e) {
        log.error(e, e);
        ExceptionHandler.handleLauncherException(e, log, stateMutator, (ex, message) -> {
            Dialogs.showException(ex, message);
            return null;
        });
    }

    /**
     * Removes downloads no longer listed in the app config. Only top-level files are touched, so
     * directories such as the extracted runtime stay.
     */
    private void cleanupFiles() {
        log.info("Dateien werden aufgeräumt...");
        stateMutator.startActivity("Dateien werden aufgeräumt...");

        // Reads the config just written by updateAppConfig. If it cannot be read, nothing is
        // deleted.
        final AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return;
        }

        FileUtils.listFiles(Configuration.jvmDir(), null, false).stream()
            .filter(file -> {
                if (file.isDirectory()) {
                    return false;
                } else {
                    // In the JVM directory, every file except the recorded JVM archive is deleted.
                    // Keeping the archive lets isJVMDownloadRequired verify it on the next start.
                    final boolean isJVM = appConfig.jvm() != null && StringUtils.equals(file.getName(), appConfig.jvm().getFilename());
                    return !isJVM;
                }
            })
            .forEach(File::delete);

        // Jar directory files are kept only when their name appears in the config's file list; all
        // others are deleted.
        final List<String> usedFiles = appConfig.files().stream().map(ResultFile::getFilename).collect(Collectors.toList());
        FileUtils.listFiles(Configuration.jarDir(), null, false).stream()
            .filter(file -> !usedFiles.contains(file.getName()))
            .forEach(File::delete);
    }

    /**
     * Saves the server URL, JVM entry and file list of the app just started. The next run uses
     * them as the cache baseline and as the auto-connect URL.
     */
    private void updateAppConfig(final @NotNull AppResult appResult) {
        log.info("Anwendungskonfiguration wird aktualisiert...");
        stateMutator.startActivity("Anwendungskonfiguration wird aktualisiert...");
        // Write errors are only logged by writeAppConfig, so startup continues even if the config
        // was not saved.
        final AppConfig appConfig = new AppConfig(appResult.getServerUrl(), appResult.getJvm(), appResult.getFiles());
        writeAppConfig(appConfig);
    }

    /**
     * Reads the saved server URL and, if present, schedules an update check followed by app
     * download and start after 5 seconds. Without a URL it does nothing.
     */
    void startClientIfServerAvailable() {

        // Stored in the field so getUrl can expose it.
        this.url = readUrlFromConfig();
        if (this.url != null) {
            final String host = url.getHost();
            log.info(String.format("Automatisches Verbinden zu %s ist konfiguriert.", host));

            stateMutator.startActivity(String.format("Bereite Verbindung zu %s vor... Zum Abbrechen \"ESC\" drücken.", host), host);
            // URL.getPort returns -1 when the URL has no explicit port, and that value is passed
            // on unchanged. The 5-second delay is the window in which the ESC hint can cancel.
            this.schedule = scheduledExecutorService.schedule(
                () -> checkForUpdate(host, url.getPort(), () -> downloadAndStartApp(host, url.getPort())),
                5L,
                TimeUnit.SECONDS
            );
        }
    }

    /**
     * Cancels the pending automatic start, interrupting it if it is running, and always marks the
     * activity finished, even when nothing was scheduled.
     */
    void cancelAutomaticStart() {
        if (schedule != null) {
            schedule.cancel(true);
        }
        stateMutator.activityFinished("Automatisches Verbinden wurde abgebrochen.");
    }

    /**
     * Called from download threads. Synchronization keeps the update and the sum together, so each
     * reported percentage reflects one consistent snapshot.
     */
    private synchronized void addProgress(final @NotNull String filename, final long downloadedBytes) {
        downloadedFiles.put(filename, downloadedBytes);
        final Long totalDownloaded = downloadedFiles.values().stream()
            .reduce(0L, Long::sum);
        // Percentage is the total of all current counts times 100 divided by totalSize, cast to
        // short. For example, 800 of 2000 bytes gives 40.
        stateMutator.updateActivityProgress((short) (totalDownloaded * 100 / totalSize), null);
    }

    /**
     * Returns the saved app config, or null when the file is missing or cannot be read or parsed.
     */
    @Nullable
    private AppConfig getAppConfig() {
        final File appconfigFile = Configuration.APP_CONFIG;
        if (appconfigFile.exists()) {
            try {
                final String fileContent = FileUtils.readFileToString(appconfigFile, StandardCharsets.UTF_8);
                return JacksonMapper.read(fileContent, AppConfig.class);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Serializes the config as UTF-8 JSON to the fixed config path, replacing any earlier content.
     */
    private void writeAppConfig(final @NotNull AppConfig appConfig) {
        try {
            FileUtils.writeStringToFile(Configuration.APP_CONFIG, JacksonMapper.write(appConfig), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Fehler beim Schreiben der Konfigurationsdatei.", e);
        }
    }

    /**
     * Returns the saved server URL, or null when there is no config or the stored value is not a
     * valid URL.
     */
    @Nullable
    private URL readUrlFromConfig() {
        final AppConfig appConfig = getAppConfig();
        if (appConfig != null) {
            try {
                return new URL(appConfig.serverUrl());
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Stops the scheduler first, so no automatic start can begin, then the worker executor, then
     * the network manager.
     */
    void stop() {
        log.info("Geplante Dienstausführungen werden beendet...");
        // shutdownNow interrupts a running task and drops any task not yet started.
        scheduledExecutorService.shutdownNow();
        log.info("Geplante Dienstausführungen wurden beendet.");
        log.info("Dienste werden beendet...");
        // Interrupts a running download, verification or extraction stage; queued stages never
        // run.
        executor.shutdownNow();
        log.info("Dienste wurden beendet.");
        networkManager.stop();
    }

}
