/*
 * Checks that ServerViewCell labels a service that has no address as "(unbekannt)" ("unknown")
 * while still showing its port, and that the cell drops its graphic once it turns empty;
 * everything runs on the JavaFX thread.
 */
package de.bradavio.launcher.app.view;

import static de.bradavio.launcher.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bradavio.launcher.FxTestSupport;

import javafx.scene.control.Label;

import javax.jmdns.ServiceInfo;

import org.junit.jupiter.api.Test;

class ServerViewCellTest {

    @Test
    void showsAServerWithoutAddressAsUnknownAndNothingOnceTheCellIsEmpty() throws Exception {
        FxTestSupport.startToolkit();
        ServiceInfo withoutAddress = ServiceInfo.create("_https._tcp.local.", "aps one", 16567, "");
        onFx(() -> {
            ServerViewCell cell = new ServerViewCell();
            cell.updateItem(withoutAddress, false);
            // The name label shows "(unbekannt)" although the service is named "aps one".
            assertEquals("(unbekannt)", ((Label) cell.getGraphic().lookup(".server-name")).getText());
            assertEquals("16567", ((Label) cell.getGraphic().lookup("#serverPort")).getText());

            // An empty cell is expected to remove its graphic entirely rather than blank the
            // labels.
            cell.updateItem(null, true);
            assertNull(cell.getGraphic());
            return null;
        });
    }
}
