package de.bradavio.aps.stub;

import de.bradavio.launcher.api.AppLauncher;
import de.bradavio.launcher.api.AppRequest;
import de.bradavio.launcher.api.AppResult;
import de.bradavio.launcher.api.Request;
import de.bradavio.launcher.api.ResultFile;
import de.bradavio.launcher.api.UpdateLauncher;
import de.bradavio.launcher.api.UpdateRequest;
import de.bradavio.launcher.api.UpdateResult;

import static de.bradavio.launcher.api.LauncherConstants.Variables.DESTINATION_DIR;
import static de.bradavio.launcher.api.LauncherConstants.Variables.FILE_SEPERATOR;
import static de.bradavio.launcher.api.LauncherConstants.Variables.JAR_DIR;
import static de.bradavio.launcher.api.LauncherConstants.Variables.LAUNCHER_SKIP_NEXT_AUTO_RECONNECT_FILE;
import static de.bradavio.launcher.api.LauncherConstants.Variables.NATIVE_LAUNCHER_START_COMMAND;

import java.io.File;
import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import lombok.extern.log4j.Log4j2;

/**
 * Stand-in for the launcher service on the practice's server (context path /aps/rest/launcher): the contract of
 * de.bradavio.launcher.api, answered from the files that {@link ApsServer} made, and a download of each of them.
 */
@Log4j2
@Path("/")
public class LauncherResource implements UpdateLauncher, AppLauncher {

    private final ApsServer server;

    @Context
    private UriInfo uriInfo;
    @Context
    private HttpHeaders headers;

    LauncherResource(ApsServer server) {
        this.server = server;
    }

    @Override
    public UpdateResult requestUpdate(Boolean forceDownloadFromAPSServer, UpdateRequest updateRequest) {
        logRequest(REQUEST_LAUNCHER_UPDATE, forceDownloadFromAPSServer, updateRequest);
        String latest = server.getUpdateVersion();
        if (latest == null || latest.equals(updateRequest.getVersion())) {
            return new UpdateResult(UpdateResult.Priority.NONE, List.of(), null, List.of(), updateRequest.getVersion(), null);
        }
        String installer = DESTINATION_DIR + FILE_SEPERATOR + ApsServer.INSTALLER;
        return new UpdateResult(server.getUpdatePriority(), List.of(resultFile(ApsServer.INSTALLER)), "/bin/sh",
            List.of(installer, DESTINATION_DIR, NATIVE_LAUNCHER_START_COMMAND), latest, null);
    }

    @Override
    public AppResult requestAppUpdate(Boolean forceDownloadFromAPSServer, AppRequest appRequest) {
        logRequest(REQUEST_APP_UPDATE_PATH, forceDownloadFromAPSServer, appRequest);
        String serverUrl = "https://" + uriInfo.getBaseUri().getAuthority();
        return new AppResult(serverUrl, ApsServer.CLIENT_VERSION, resultFile(ApsServer.JVM_ARCHIVE), List.of(resultFile(ApsServer.CLIENT_JAR)),
            List.of("jre", "bin", "java"),
            List.of("-cp", JAR_DIR + FILE_SEPERATOR + ApsServer.CLIENT_JAR),
            List.of(StandInClient.class.getName(), LAUNCHER_SKIP_NEXT_AUTO_RECONNECT_FILE));
    }

    @GET
    @Path("files/{name}")
    public Response download(@PathParam("name") String name) {
        File file = server.file(name);
        log.info("GET files/{}", name);
        server.getRequests().add("GET files/" + name);
        if (!file.isFile()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(file, MediaType.APPLICATION_OCTET_STREAM_TYPE).header(HttpHeaders.CONTENT_LENGTH, file.length()).build();
    }

    private ResultFile resultFile(String name) {
        File file = server.file(name);
        return new ResultFile(name, List.of(), ApsServer.SIGNATURE_ALGORITHM, ApsServer.sign(file),
            uriInfo.getBaseUriBuilder().path("files").path(name).build().toString(), (int) file.length());
    }

    private void logRequest(String path, Boolean forceDownloadFromAPSServer, Request request) {
        String line = String.format("%s %s=%s X-Station-Ref=%s os=%s arch=%s version=%s", path, AppLauncher.FORCE_DOWNLOAD_FROM_APS_SERVER_PARAM,
            forceDownloadFromAPSServer, headers.getHeaderString("X-Station-Ref"), request.getOs(), request.getArch(), request.getVersion());
        log.info(line);
        server.getRequests().add(line);
    }
}
