/*
 * Keeps the force-download checkbox and the shared launcher settings in step in both directions.
 * bindToState copies the current settings into the checkbox and follows later changes, while setup
 * registers a listener that turns user toggles into new Settings passed to the update handler.
 * That listener does nothing until both bindToState and setSettingsUpdateHandler have been called.
 */
package de.bradavio.launcher.app.controller;

import de.bradavio.launcher.app.state.LauncherStateDataFlow;
import de.bradavio.launcher.app.state.LauncherStateObservable;
import de.bradavio.launcher.common.config.Settings;

import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Log4j2
public class SettingsController implements LauncherStateDataFlow {

	@FXML
	private VBox settingsContainer;
	@FXML
	private CheckBox forceDownloadFromLocalServerCheckBox;

	@Nullable
	private Consumer<Settings> settingsUpdater;
	@Nullable
	private LauncherStateObservable state;

	public void setup() {
		forceDownloadFromLocalServerCheckBox.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
			if (oldValue != newValue && state != null && settingsUpdater != null) {
				// The new settings are derived from the state's current value with only this flag
				// replaced, so the other settings are carried over.
				settingsUpdater.accept(state.settingsProperty().get().withForceDownloadFromLocalServer(newValue));
			}
		});
	}

	@Override
	public void bindToState(@NotNull LauncherStateObservable state) {
		// Only the first bound state is kept; later calls are ignored, so the settings listener is
		// never registered twice.
		if (this.state == null) {
			this.state = state;

			this.updateForceDownloadFromLocalServer(state.settingsProperty().get());
			state.settingsProperty().addListener((observableValue, oldValue, newValue) -> {
				this.updateForceDownloadFromLocalServer(newValue);
			});
		}
	}

	private void updateForceDownloadFromLocalServer(@NotNull Settings settings) {
		this.forceDownloadFromLocalServerCheckBox.setSelected(settings.isForceDownloadFromLocalServer());
	}

	public void setSettingsUpdateHandler(@NotNull Consumer<Settings> settingsConsumer) {
		this.settingsUpdater = settingsConsumer;
	}

}
