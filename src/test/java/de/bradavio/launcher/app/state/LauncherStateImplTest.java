/*
 * Checks LauncherStateImpl's JavaFX properties through an activity's start, progress, finish and
 * error, and how it merges found servers and restarts the search. CountingLocator counts
 * startSearch calls and otherwise does nothing, so the second test can see when the state asks for
 * another search. Property checks run on the JavaFX thread through FxTestSupport.onFx, which needs
 * the toolkit that startToolkit starts once.
 */
package de.bradavio.launcher.app.state;

import static de.bradavio.launcher.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bradavio.launcher.FxTestSupport;
import de.bradavio.launcher.app.locator.ServiceLocator;
import de.bradavio.launcher.app.locator.ServiceLocatorResultHandler;

import java.util.List;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.jmdns.ServiceInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LauncherStateImplTest {

    /**
     * Locator that only counts startSearch; it ignores handlers and never reports searching.
     */
    static class CountingLocator implements ServiceLocator {
        int searches;

        @Override
        public void startSearch() {
            searches++;
        }

        @Override
        public void stopSearch() {
        }

        @Override
        public void addHandler(ServiceLocatorResultHandler handler) {
        }

        @Override
        public void removeHandler(ServiceLocatorResultHandler handler) {
        }

        @Override
        public ReadOnlyBooleanProperty searchingProperty() {
            // A fresh property on each call, always false.
            return new SimpleBooleanProperty(false);
        }
    }

    @BeforeAll
    static void startToolkit() throws InterruptedException {
        FxTestSupport.startToolkit();
    }

    @Test
    void activityProgressFinishAndErrorSetTheProperties() throws Exception {
        LauncherStateImpl state = new LauncherStateImpl(new CountingLocator());
        onFx(() -> {
            // Starting in the error state shows that startActivity clears the error flag.
            state.error("kaputt");
            state.startActivity("Lade...", "server");
            assertTrue(state.activeProperty().get());
            assertFalse(state.errorProperty().get());
            assertEquals("server", state.titleProperty().get());

            // A null text keeps the text given to startActivity, here "Lade...".
            state.updateActivityProgress(40, null);
            assertEquals(40, state.progressProperty().get());
            assertEquals("Lade...", state.textProperty().get());

            // Finishing resets progress to -1 but keeps the title from startActivity.
            state.activityFinished("Fertig.");
            assertFalse(state.activeProperty().get());
            assertEquals(-1, state.progressProperty().get());
            assertEquals("server", state.titleProperty().get());

            // The one-argument form sets no title, so the title is expected to be null once the
            // error is reported.
            state.startActivity("Lade...");
            state.updateActivityProgress(70, "Fast fertig");
            // An error during an activity ends it: active turns false, progress returns to -1 and
            // the error message replaces the text.
            state.error("Fehler.");
            assertTrue(state.errorProperty().get());
            assertFalse(state.activeProperty().get());
            assertEquals(-1, state.progressProperty().get());
            assertEquals("Fehler.", state.textProperty().get());
            assertNull(state.titleProperty().get());
            // onFx takes a callable, hence the null result.
            return null;
        });
    }

    @Test
    void addsOnlyNewServersAndSearchesAgainWhileNothingIsFound() {
        CountingLocator locator = new CountingLocator();
        LauncherStateImpl state = new LauncherStateImpl(locator);
        // Services built with no addresses; only the instance name tells them apart.
        ServiceInfo first = ServiceInfo.create("_https._tcp.local.", "aps one", 16567, "");
        ServiceInfo second = ServiceInfo.create("_https._tcp.local.", "aps two", 16567, "");

        // An empty result makes the state start one more search.
        state.onServicesFound(List.of());
        assertEquals(1, locator.searches);
        state.onServicesFound(List.of(first));
        // first arrives again but is expected only once in the list, and since neither call is
        // empty the search count stays at 1.
        state.onServicesFound(List.of(first, second));
        assertEquals(List.of(first, second), state.servicesProperty());
        assertEquals(1, locator.searches);
    }
}
