package de.bradavio.launcher.api;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;

public interface AppLauncher {
    /**
     * The path and query parameter names are part of the HTTP contract. Renaming either one breaks
     * callers that still use the old string.
     */
    final String REQUEST_APP_UPDATE_PATH = "/request-app-update";
    /**
     * This has the same name as in UpdateLauncher. When the query omits it, the value is false.
     */
    final String FORCE_DOWNLOAD_FROM_APS_SERVER_PARAM = "forceDownloadFromAPSServer";


    /**
     * POST /request-app-update
     * <p>
     * Gibt ob ein Update da ist, eine Liste sowohl der zu ändernden Dateien als auch Launch Arguments samt des Befehls
     *
     * @param forceDownloadFromAPSServer If true: programm is not available on the local network and must be downloaded from APS directly
     * @param appRequest Immutable request object containing device information
     * @return AppResult
     */
    @POST
    @Path(REQUEST_APP_UPDATE_PATH)
    @NotNull
    AppResult requestAppUpdate(@DefaultValue("false") @QueryParam(FORCE_DOWNLOAD_FROM_APS_SERVER_PARAM) @NotNull Boolean forceDownloadFromAPSServer,
                               @NotNull AppRequest appRequest);

}
