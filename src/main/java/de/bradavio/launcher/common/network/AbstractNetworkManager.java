/*
 * Handles the launcher's HTTPS traffic: an update check that POSTs the local OS, architecture and
 * version and parses the reply, file downloads with progress callbacks, and signature checks of
 * the downloaded files. Every request goes through one shared Apache HttpClient, which has a
 * custom SSL context and hostname verifier, 15-second timeouts and automatic retries turned off.
 * Requests run on a two-thread pool. While it runs, each request is kept in runningRequests under
 * a random UUID and is removed in a finally block, so stop() can abort whatever is still open
 * before it closes the client and the pool. download hands back a supplier instead of verifying at
 * once, so the caller decides when verification runs.
 */
package de.bradavio.launcher.common.network;

import de.bradavio.launcher.api.UpdateLauncher;
import de.bradavio.launcher.api.UpdateRequest;
import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.crypto.SignatureVerifier;
import de.bradavio.launcher.common.exception.HTTPException;
import de.bradavio.launcher.common.exception.InvalidSignatureException;
import de.bradavio.launcher.common.exception.LauncherException;
import de.bradavio.launcher.common.exception.NetworkException;
import de.bradavio.launcher.common.exception.SignatureVerificationException;
import de.bradavio.launcher.common.util.JacksonMapper;
import de.bradavio.launcher.common.util.SystemInformation;
import de.bradavio.tls.APSEnhancedHostnameVerifier;
import de.bradavio.tls.APSHostnameVerifier;
import de.bradavio.tls.APSSSLContextBuilder;
import de.bradavio.tls.APSTrustManager;
import de.bradavio.tls.CertificateValidationDelegate;
import de.bradavio.tls.CertificateValidationStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import lombok.extern.log4j.Log4j2;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Log4j2
public abstract class AbstractNetworkManager {

    /**
     * 1 MiB
     */
    private static final long PROGRESS_BYTE_SIZE = 1048576L;

    /**
     * Shared by every request and closed by stop(); after that it can no longer execute requests.
     */
    @NotNull
    protected final CloseableHttpClient client;

    @NotNull
    protected final String version;

    /**
     * Two threads serve checkForUpdate and download, so at most two of these run at once and the
     * rest queue. After stop() calls shutdownNow, the pool rejects new tasks.
     */
    protected final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Decides whether verify keeps a downloaded file or deletes it.
     */
    protected final SignatureVerifier verifier;
    /**
     * Requests that are currently executing, keyed by a random UUID per call. Each method adds its
     * request before executing it and removes it in finally, and stop() aborts the entries that
     * remain. The map is concurrent because pool threads and the thread calling stop() use it at
     * the same time.
     */
    protected final ConcurrentHashMap<UUID, HttpRequestBase> runningRequests = new ConcurrentHashMap<>();

    /**
     * Builds the shared client once. Construction fails with LauncherException if no SSL context
     * can be created.
     */
    public AbstractNetworkManager(@NotNull CertificateValidationDelegate certificateValidationDelegate,
                                  @NotNull CertificateValidationStore certificateValidationStore,
                                  @Nullable String version, @NotNull SignatureVerifier verifier) {
        this.verifier = verifier;

        // A null version is sent as "unknown" in the user agent and the update request body.
        if (version != null) {
            this.version = version;
        } else {
            this.version = "unknown";
        }

        // Because a null context throws here, no manager can exist without an SSL context.
        SSLContext sslContext = createSSLContext(certificateValidationDelegate, certificateValidationStore);

        // The hostname verifier wraps DefaultHostnameVerifier and an APSHostnameVerifier that uses
        // the same validation store. The user agent carries the version, OS and architecture; for
        // example, a null version gives "(unknown, <os>, <arch>)". The connection-request, connect
        // and socket timeouts are each 15000 ms, and with retries turned off a failed request is
        // reported at once.
        this.client = HttpClientBuilder.create().setSSLContext(sslContext)
            .setSSLHostnameVerifier(
                new APSEnhancedHostnameVerifier(new DefaultHostnameVerifier(),
                    new APSHostnameVerifier(new APSTrustManager(null, certificateValidationStore))
                )
            ).setUserAgent(
                String.format("T2med Launcher (%s, %s, %s)", this.version, SystemInformation.getOsNameForRequest(), SystemInformation.getArchForRequest())
            ).setDefaultRequestConfig(
                RequestConfig
                    .copy(RequestConfig.DEFAULT)
                    .setConnectionRequestTimeout(15000)
                    .setConnectTimeout(15000)
                    .setSocketTimeout(15000)
                    .build()
            ).disableAutomaticRetries()
            .build();
    }

    @NotNull
    private SSLContext createSSLContext(CertificateValidationDelegate certificateValidationDelegate, CertificateValidationStore certificateValidationStore) {
        SSLContext sslContext = APSSSLContextBuilder.build(
            certificateValidationDelegate,
            certificateValidationStore,
            true);
        if (sslContext == null) {
            throw new LauncherException("SSL-Kontext konnte nicht initialisiert werden.");
        }
        return sslContext;
    }

    @NotNull
    public CompletableFuture<UpdateResult> checkForUpdate(@NotNull InetAddress inetAddress, int port, @NotNull String contextPath, @Nullable String station, boolean forceDownloadFromLocalServer) {

        return CompletableFuture.supplyAsync(() -> {
            log.info("Generiere Anfrageidentifikation...");
            UUID requestID = UUID.randomUUID();

            log.info("Konstruiere Anfrage...");
            HttpPost httpPost = new HttpPost(URI.create(String.format("https://%s:%s%s%s%s",
                getHostFromInetAddress(inetAddress),
                port,
                contextPath,
                UpdateLauncher.REQUEST_LAUNCHER_UPDATE,
                forceDownloadFromLocalServer ? "?" + UpdateLauncher.FORCE_DOWNLOAD_FROM_APS_SERVER_PARAM + "=true" : "")));
            // The station header is sent only when a station is given.
            if (station != null) {
                httpPost.addHeader("X-Station-Ref", station);
            }

            log.info("Konstruiere Datensatz für Anfrage...");
            UpdateRequest updateRequest = new UpdateRequest(
                SystemInformation.getOsNameForRequest(),
                SystemInformation.getArchForRequest(),
                this.version);

            try {
                // Registered before the body is set and the call is made, so stop() can abort the
                // request while it connects or waits for the reply.
                runningRequests.put(requestID, httpPost);
                httpPost.setEntity(new StringEntity(JacksonMapper.write(updateRequest), ContentType.APPLICATION_JSON));

                log.info("Führe HTTP-Anfrage durch...");
                // execute blocks this pool thread, within the 15 s timeouts, until a response
                // arrives; try-with-resources closes the response after the result is returned.
                try (CloseableHttpResponse response = client.execute(httpPost)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    log.info(String.format("Statuscode der HTTP-Antwort: %s", statusCode));
                    // Any status other than 200 counts as a failure. The HTTPException is caught
                    // by the catch-all below and becomes the cause of the generic error.
                    if (statusCode != HttpStatus.SC_OK) {
                        throw new HTTPException(statusCode);
                    }

                    log.info("Verarbeite HTTP-Antwort...");
                    UpdateResult updateResult = JacksonMapper.read(response.getEntity().getContent(), UpdateResult.class);
                    log.info("HTTP-Antwort wurde verabeitet.");
                    return updateResult;
                }
            } catch (HttpHostConnectException e) {
                log.error("Fehler bei der Updateprüfung, der T2med-Server ist nicht erreichbar.", e);
                throw new LauncherException("Der T2med-Server ist nicht erreichbar.", e);
            } catch (ConnectTimeoutException | SocketException e) {
                // The host name is resolved again for each of the two messages.
                log.error(String.format("Fehler bei der Updateprüfung, der Server '%s' reagiert nicht.", getHostFromInetAddress(inetAddress)), e);
                throw new LauncherException(String.format("Der Server '%s' reagiert nicht.", getHostFromInetAddress(inetAddress)), e);
            } catch (Exception e) {
                log.error("Fehler bei der Updateprüfung.", e);
                throw new LauncherException("Es ist ein Fehler bei der Updateprüfung aufgetreten.", e);
            } finally {
                // Runs on success and on failure, so finished requests never remain in the map.
                runningRequests.remove(requestID);
            }

        }, executor);
    }

    @NotNull
    public CompletableFuture<Supplier<CompletableFuture<SignatureVerifier.VerificationResult>>> download(
        @NotNull URI uri, @NotNull File destination, @NotNull String algorithm,
        @NotNull String checksum, @NotNull BiConsumer<String, Long> downloadedBytes) {
        return CompletableFuture.supplyAsync(() -> {
            UUID requestID = UUID.randomUUID();
            HttpGet httpGet = new HttpGet(uri);
            log.info(String.format("Frage Download von \"%s\" an...", uri));
            // A fresh context for each download, so the redirect list read below belongs to this
            // request alone.
            HttpClientContext context = new HttpClientContext();

            // Registered before execute so stop() can abort the download while it connects or waits.
            this.runningRequests.put(requestID, httpGet);
            try (CloseableHttpResponse response = client.execute(httpGet, context)) {
                // Redirects the client followed are recorded in the context. The last one is where
                // the bytes actually came from and is used only in the log. When the context holds
                // no list, the request URI is used instead.
                List<URI> locations = context.getRedirectLocations();
                URI finalURI = locations != null ? locations.get(locations.size() - 1) : uri;

                log.info(String.format("Lade Datei von \"%s\" nach \"%s\" herunter...", finalURI, destination));

                int statusCode = response.getStatusLine().getStatusCode();
                // Bad statuses are thrown before the destination file is opened, so nothing is
                // written to it for them.
                if (statusCode != HttpStatus.SC_OK) {
                    log.error(String.format("Es ist ein Fehler beim Herunterladen der Datei \"%s\" aufgetreten (HTTP %s).", uri, statusCode));
                    throw new LauncherException(String.format("Request failed with status %s", statusCode));
                }

                Header contentLengthHeader = response.getFirstHeader("Content-Length");
                // A missing Content-Length header stops the download. Apart from this check, the
                // length is not used.
                long contentLength = contentLengthHeader != null ? Long.parseLong(contentLengthHeader.getValue()) : -1L;
                if (contentLength == -1L) {
                    throw new LauncherException("Dateigröße konnte nicht ermittelt werden.");
                }

                // FileOutputStream creates or truncates destination. Resources close in reverse
                // order, so pos closes first and also closes os; os is then closed again by its
                // own try, which FileOutputStream accepts. The callback gets the running total,
                // for example first at 1048576 bytes and then again at 2097152.
                try (OutputStream os = new FileOutputStream(destination);
                     ProgressOutputStream pos = new ProgressOutputStream(os, PROGRESS_BYTE_SIZE, (bytes) -> {
                         downloadedBytes.accept(destination.getName(), bytes);
                     })
                ) {
                    response.getEntity().writeTo(pos);
                    log.info(String.format("Die Datei \"%s\" wurde heruntergeladen.", finalURI));
                }

                // Returned lazily so that verification, which can delete the file, runs only when
                // the caller asks for it.
                return () -> verify(destination, checksum, algorithm);
            } catch (IOException e) {
                log.error(String.format("Es ist ein Fehler beim Herunterladen der Datei \"%s\" aufgetreten.", uri), e);
                throw new NetworkException(e);
            } finally {
                // Also runs after stop() has aborted this request and already removed its entry;
                // removing a missing key has no effect.
                this.runningRequests.remove(requestID);
            }
        }, executor);
    }

    @NotNull
    public CompletableFuture<SignatureVerifier.VerificationResult> verify(@NotNull File destination, @NotNull String checksum, @NotNull String algorithm) {
        return CompletableFuture.supplyAsync(() -> {
            SignatureVerifier.VerificationResult verificationResult = this.verifier.verify(destination, checksum, algorithm);
            switch (verificationResult) {
                case ERROR -> {
                    log.error(String.format("Beim Prüfen der Signatur für die Datei \"%s\" ist ein Fehler aufgetreten.", destination.getName()));

                    if (!destination.delete()) {
                        log.error(String.format("Die Datei \"%s\" konnte nicht gelöscht werden.", destination.getName()));
                    }

                    throw new SignatureVerificationException(destination);
                }
                case UNVERIFIED -> {
                    log.error(String.format("Die Signatur für die Datei \"%s\" ist ungültig.", destination.getName()));
                    if (!destination.delete()) {
                        log.error(String.format("Die Datei \"%s\" konnte nicht gelöscht werden.", destination.getName()));
                    }

                    throw new InvalidSignatureException(destination);
                }
                case DEVELOPMENT ->
                    log.warn(String.format("Die Datei \"%s\" wurde mit dem Entwicklungsschlüssel signiert.", destination.getName()));
                case PRODUCTION ->
                    log.info(String.format("Die Datei \"%s\" wurde mit dem Produktionsschlüssel signiert.", destination.getName()));
                // Any other result passes through without a log line.
                default -> {
                }
            }

            return verificationResult;
        });
    }

    @NotNull
    protected String getHostFromInetAddress(@NotNull InetAddress inetAddress) {
        log.info(String.format("Bestimme Hostname für Internetadresse \"%s\"...", inetAddress));
        String hostName = inetAddress.getHostName();
        log.info(String.format("Hostname für Internetadresse \"%s\" ist \"%s\".", inetAddress, hostName));
        return hostName;
    }

    /**
     * Aborts every registered request, then closes the shared client and calls shutdownNow, which
     * interrupts running pool tasks. A request that cannot be aborted is logged and the loop moves
     * on, and an error from closing the client is logged, not rethrown. After this the manager
     * cannot send further requests.
     */
    public void stop() {
        log.info("Aktive Verbindungen werden geprüft...");
        // A live view of the concurrent map. Its weakly consistent iterator allows removal during
        // the loop without ConcurrentModificationException, but requests added meanwhile may or
        // may not be seen.
        Set<Map.Entry<UUID, HttpRequestBase>> running = this.runningRequests.entrySet();
        if (!running.isEmpty()) {
            log.info(String.format("Anzahl aktiver Verbindungen: %s", running.size()));
            for (Map.Entry<UUID, HttpRequestBase> entry : running) {
                UUID requestId = entry.getKey();
                HttpRequestBase currentRequest = entry.getValue();
                try {
                    log.info(String.format("Verbindung \"%s\" wird abgebrochen...", requestId));
                    // Aborting makes the blocked execute in the worker thread fail, and that
                    // thread's catch and finally handle the rest.
                    currentRequest.abort();
                    this.runningRequests.remove(requestId);
                    log.info(String.format("Verbindung \"%s\" wurde abgebrochen.", requestId));
                } catch (Exception e) {
                    log.warn(String.format("Verbindung \"%s\" konnte nicht abgebrochen werden.", requestId));
                }
            }
        } else {
            log.info("Keine aktiven Verbindungen vorhanden.");
        }

        try {
            log.info("HTTP-Client wird beendet...");
            this.client.close();
            log.info("HTTP-Client wurde beendet.");
        } catch (Exception e) {
            log.error("HTTP-Client konnte nicht beendet werden", e);
        }

        log.info("Netzwerkmanager wird beendet...");
        this.executor.shutdownNow();
        log.info("Netzwerkmanager wurde beendet.");
    }
}
