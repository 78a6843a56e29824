package de.bradavio.launcher.api;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;

public interface UpdateLauncher {

    /**
     * The endpoint path and the query name are part of the HTTP contract. The query name matches
     * AppLauncher's, and an absent parameter means false.
     */
    final String REQUEST_LAUNCHER_UPDATE = "/request-launcher-update";
    final String FORCE_DOWNLOAD_FROM_APS_SERVER_PARAM = "forceDownloadFromAPSServer";

    /**
     * POST /request-launcher-update
     * <p>
     * Gibt ob ein Launcher Update da ist, eine Liste sowohl der zu änderden Dateien das path des Befehls
     *
     * @param forceDownloadFromAPSServer If true: programm is not available on the local network and must be downloaded from APS directly
     * @param updateRequest the launcher update request
     * @return UpdateResult
     */
    @POST
    @Path(REQUEST_LAUNCHER_UPDATE)
    @NotNull
    UpdateResult requestUpdate(@DefaultValue("false") @QueryParam(FORCE_DOWNLOAD_FROM_APS_SERVER_PARAM) @NotNull Boolean forceDownloadFromAPSServer,
                               @NotNull UpdateRequest updateRequest);

}
