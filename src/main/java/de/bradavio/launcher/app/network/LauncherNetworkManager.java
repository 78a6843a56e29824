/*
 * Asks a discovered server which application build suits this client. It POSTs the client's OS,
 * architecture, version and optional target architecture as JSON to the update path and reads the
 * JSON reply into an AppResult. The work runs on the inherited executor and HTTP client. While in
 * flight, the request is stored in the inherited runningRequests map under a random id. Any
 * failure, including a status other than 200, completes the future exceptionally with a
 * NetworkException as its cause.
 */
package de.bradavio.launcher.app.network;

import de.bradavio.launcher.api.AppLauncher;
import de.bradavio.launcher.api.AppRequest;
import de.bradavio.launcher.api.AppResult;
import de.bradavio.launcher.common.crypto.SignatureVerifier;
import de.bradavio.launcher.common.exception.HTTPException;
import de.bradavio.launcher.common.exception.NetworkException;
import de.bradavio.launcher.common.network.AbstractNetworkManager;
import de.bradavio.launcher.common.util.JacksonMapper;
import de.bradavio.launcher.common.util.SystemInformation;
import de.bradavio.tls.CertificateValidationDelegate;
import de.bradavio.tls.CertificateValidationStore;

import java.net.InetAddress;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LauncherNetworkManager extends AbstractNetworkManager {

    public LauncherNetworkManager(@NotNull CertificateValidationDelegate certificateValidationDelegate, @NotNull CertificateValidationStore certificateValidationStore, @Nullable String version, @NotNull SignatureVerifier verifier) {
        super(certificateValidationDelegate, certificateValidationStore, version, verifier);
    }

    @NotNull
    public CompletableFuture<AppResult> requestAppInfo(@NotNull InetAddress inetAddress, int port, @NotNull String contextPath, @Nullable String targetArch, @Nullable String station, boolean forceDownloadFromLocalServer) {
        // supplyAsync wraps the NetworkException thrown inside in a CompletionException, so
        // callers see it as the cause.
        return CompletableFuture.supplyAsync(() -> {
            UUID requestId = UUID.randomUUID();
            HttpPost httpPost = new HttpPost(URI.create(String.format("https://%s:%s%s%s%s", getHostFromInetAddress(inetAddress), port, contextPath, AppLauncher.REQUEST_APP_UPDATE_PATH,
                forceDownloadFromLocalServer ? "?" + AppLauncher.FORCE_DOWNLOAD_FROM_APS_SERVER_PARAM + "=true" : "")));
            // The station header is sent only when a station is given.
            if (station != null)
                httpPost.addHeader("X-Station-Ref", station);

            AppRequest appRequest = new AppRequest(SystemInformation.getOsNameForRequest(), SystemInformation.getArchForRequest(), this.version, targetArch);

            AppResult result;

            try {
                httpPost.setEntity(new StringEntity(JacksonMapper.write(appRequest), ContentType.APPLICATION_JSON));

                // tracked so that running requests can be aborted
                runningRequests.put(requestId, httpPost);

                // try-with-resources closes the response after the body has been read.
                try (CloseableHttpResponse response = client.execute(httpPost)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != HttpStatus.SC_OK)
                        throw new HTTPException(statusCode);

                    result = JacksonMapper.read(response.getEntity().getContent(), AppResult.class);
                }
            } catch (Exception e) {
                // HTTP status errors, serialization errors and I/O errors all end up wrapped in
                // the same NetworkException.
                throw new NetworkException(e);
            } finally {
                // Runs whether the request succeeded, failed or was aborted, so the map holds only
                // requests still in flight.
                runningRequests.remove(requestId);
            }
            return result;
        }, executor);
    }

}
