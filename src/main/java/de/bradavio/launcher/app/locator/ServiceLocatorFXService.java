/*
 * Finds servers on the local network over mDNS with JmDNS, run as a JavaFX Service so that each
 * start runs a fresh Task off the FX thread. One run creates a JmDNS instance on the local host
 * address and listens for HTTPS and HTTP announcements for three seconds. It then actively lists
 * HTTPS services and, only if nothing was found yet, HTTP services. The listener callbacks and the
 * direct queries feed the same list through addT2medServer, which keeps matching names and drops
 * repeats. Any exception yields an empty list instead of a failed task.
 */
package de.bradavio.launcher.app.locator;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Log4j2
class ServiceLocatorFXService extends Service<List<ServiceInfo>> {

    static final String HTTPS_SERVICE_TYPE = "_https._tcp.local.";

    static final String HTTP_SERVICE_TYPE = "_http._tcp.local.";

    @Override
    protected Task<List<ServiceInfo>> createTask() {
        // A JavaFX Task can run only once, and Service calls createTask on every start or restart,
        // so each search gets a new Task.
        return new Task<>() {
            @Override
            protected List<ServiceInfo> call() {
                return findT2medServers();
            }
        };
    }

    /**
     * Any exception, including an interruption during the listener wait, ends in an empty list
     * rather than null. The try-with-resources closes JmDNS before the list is returned.
     */
    @NotNull
    static List<ServiceInfo> findT2medServers() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            try (JmDNS jmdns = JmDNS.create(addr)) {
                List<ServiceInfo> servers = new ArrayList<>();

                // passive discovery via listener first, then an active query for servers missed by it
                discoverServersWithListener(jmdns, servers);

                discoverServersWithDirectQuery(jmdns, servers);

                logDiscoveredServers(servers);

                return servers;
            }

        } catch (Exception e) {
            log.warn("[Serversuche] Es konnte kein T2med-Server gefunden werden.", e);
            return Collections.emptyList();
        }
    }

    /**
     * One listener serves both service types. The finally block unregisters it even if the
     * three-second sleep is interrupted, so later announcements do not reach it.
     */
    private static void discoverServersWithListener(JmDNS jmdns, List<ServiceInfo> servers) throws InterruptedException {
        ServiceListener listener = createServiceListener(jmdns, servers);

        try {
            jmdns.addServiceListener(HTTPS_SERVICE_TYPE, listener);
            jmdns.addServiceListener(HTTP_SERVICE_TYPE, listener);
            Thread.sleep(3000);
        } finally {
            jmdns.removeServiceListener(HTTPS_SERVICE_TYPE, listener);
            jmdns.removeServiceListener(HTTP_SERVICE_TYPE, listener);
        }
    }

    private static ServiceListener createServiceListener(JmDNS jmdns, List<ServiceInfo> servers) {
        return new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // An added event carries only type and name. Requesting the info with persistent
                // set to true makes JmDNS resolve address and port, which arrive later through
                // serviceResolved.
                jmdns.requestServiceInfo(event.getType(), event.getName(), true);
            }

            // Removed services stay in the list; a result reflects what was seen during this run.
            @Override
            public void serviceRemoved(ServiceEvent event) {
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                // Only resolved infos are recorded, because the duplicate check needs their port
                // and addresses.
                addT2medServer(servers, event.getInfo());
            }
        };
    }

    private static void discoverServersWithDirectQuery(JmDNS jmdns, List<ServiceInfo> servers) {
        log.info("[Serversuche] Starte Suche per aktiver Netzwerkabfrage.");

        // list blocks up to 2000 ms while collecting answers; a null array is skipped.
        ServiceInfo[] httpsInfos = jmdns.list(HTTPS_SERVICE_TYPE, 2000);
        if (httpsInfos != null) {
            addT2medServer(servers, httpsInfos);
        }

        // plain HTTP is only queried when no server was found so far
        if (servers.isEmpty()) {
            ServiceInfo[] httpInfos = jmdns.list(HTTP_SERVICE_TYPE, 2000);
            if (httpInfos != null) {
                addT2medServer(servers, httpInfos);
            }
        }
    }

    private static void logDiscoveredServers(List<ServiceInfo> servers) {
        servers.forEach(server -> {
            String contextPath = server.getPropertyString("api-path");
            String protocol = server.getPropertyString("protocol");

            InetAddress[] hostAddresses = server.getInetAddresses();
            // The first address's host name labels the server, and an info without addresses is
            // logged as unknown.
            String name = hostAddresses.length == 0 ? "(unbekannt)" : hostAddresses[0].getHostName();

            log.info("[Serversuchergebnisse] \tServer ..........: {}", name);
            log.info("[Serversuchergebnisse] \t\tProtokoll ...: {}", protocol);
            log.info("[Serversuchergebnisse] \t\tKontextpfad .: {}", contextPath);
            log.info("[Serversuchergebnisse] \t\tPort ........: {}", server.getPort());

            logServerAddresses(hostAddresses);
        });
    }

    private static void logServerAddresses(InetAddress[] hostAddresses) {
        // The address count is logged only when there is at least one address.
        if (hostAddresses.length != 0)
            log.info("[Serversuchergebnisse] \t\tAdresse(n) ..: {}", hostAddresses.length);

        for (InetAddress hostAddress : hostAddresses)
            log.info("[Serversuchergebnisse] \t\t\t{} ....: {} ({})",
                    hostAddress instanceof Inet4Address ? "IPv4" : "IPv6",
                    hostAddress.getHostAddress(),
                    hostAddress.getHostName());
    }

    private static void addT2medServer(List<ServiceInfo> servers, ServiceInfo... infos) {
        Stream.of(infos)
                .filter(serviceInfo -> StringUtils.defaultString(serviceInfo.getName()).contains(ServiceLocator.IDENTIFIER))
                .forEach(newServer -> {
                    // a server counts as duplicate if port and at least one address match
                    boolean isDuplicate = servers.stream().anyMatch(existingServer ->
                            existingServer.getPort() == newServer.getPort() &&
                                    hasMatchingAddress(existingServer, newServer));

                    if (!isDuplicate) {
                        servers.add(newServer);
                    } else {
                        log.debug("[Serversuche] Duplikat gefunden und ignoriert: {}",
                                newServer.getInetAddresses().length > 0 ?
                                        newServer.getInetAddresses()[0].getHostAddress() + ":" + newServer.getPort() :
                                        "unknown:" + newServer.getPort());
                    }
                });
    }

    /**
     * Compares textual addresses pair by pair, so host names play no part. If either info has no
     * addresses the result is false, so such infos are never treated as duplicates.
     */
    private static boolean hasMatchingAddress(ServiceInfo server1, ServiceInfo server2) {
        InetAddress[] addresses1 = server1.getInetAddresses();
        InetAddress[] addresses2 = server2.getInetAddresses();

        for (InetAddress addr1 : addresses1) {
            for (InetAddress addr2 : addresses2) {
                if (addr1.getHostAddress().equals(addr2.getHostAddress())) {
                    return true;
                }
            }
        }
        return false;
    }
}
