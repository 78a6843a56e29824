/*
 * Puts the JavaFX discovery service behind the ServiceLocator contract: it starts, restarts or
 * cancels the service, exposes its running state, and passes each successful result to every
 * registered handler. JavaFX runs the succeeded callback on the FX application thread, so handlers
 * are called there.
 */
package de.bradavio.launcher.app.locator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;

import javax.jmdns.ServiceInfo;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;

@Log4j2
public class ServiceLocatorImpl implements ServiceLocator {

    /**
     * A set ignores a second registration of the same handler, so each handler is notified once
     * per result.
     */
    private final Set<ServiceLocatorResultHandler> handlers = new HashSet<>();

    private final ServiceLocatorFXService service = new ServiceLocatorFXService();

    public ServiceLocatorImpl() {
        service.setOnSucceeded(workerStateEvent -> {
            log.info("[Serversuche] Suche nach T2med-Servern beendet.");

            List<ServiceInfo> result = service.getValue();
            if (result != null) {
                handlers.forEach(handler -> handler.onServicesFound(result));
            }
        });
        service.setOnRunning(workerStateEvent -> log.info("[Serversuche] Starte Suche nach T2med-Servern..."));
        service.setOnCancelled(workerStateEvent -> log.info("[Serversuche] Suche nach T2med-Servern wurde abgebrochen."));
    }

    @Override
    public void startSearch() {
        // restart cancels the search in progress and starts a new one. Otherwise reset returns a
        // succeeded, failed or cancelled service to READY, because start throws in any other
        // state.
        if (service.isRunning())
            service.restart();
        else {
            service.reset();
            service.start();
        }
    }

    @Override
    public void stopSearch() {
        service.cancel();
    }

    @Override
    public void addHandler(@NotNull ServiceLocatorResultHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void removeHandler(@NotNull ServiceLocatorResultHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public ReadOnlyBooleanProperty searchingProperty() {
        // The running property is true while the service is scheduled or running and false once it
        // has ended.
        return service.runningProperty();
    }
}
