/*
 * Callback that receives the servers found by one completed search; the list can be empty.
 */
package de.bradavio.launcher.app.locator;

import java.util.List;

import javax.jmdns.ServiceInfo;

import org.jetbrains.annotations.NotNull;

public interface ServiceLocatorResultHandler {

    void onServicesFound(@NotNull List<ServiceInfo> services);

}
