/*
 * Drives the main launcher view: it mirrors a launcher state onto its controls through bindings
 * and turns the address field into a host and port for a connect handler. initialize runs while
 * FXML loads; bindToState and setConnectHandler are called afterwards by the application.
 * Selecting a discovered server writes its address into the field, and the connect action parses
 * the field back. The connect button stays disabled while the field is empty.
 */
package de.bradavio.launcher.app.controller;

import de.bradavio.launcher.app.Launcher;
import de.bradavio.launcher.app.state.LauncherStateDataFlow;
import de.bradavio.launcher.app.state.LauncherStateObservable;
import de.bradavio.launcher.app.view.ServerViewCell;
import de.bradavio.launcher.common.config.Style;

import java.util.function.BiConsumer;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

import javax.jmdns.ServiceInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LauncherController implements LauncherStateDataFlow {

	@FXML
	private Label titleLabel;
	@FXML
	private ProgressIndicator searchIndicator;
	@FXML
	private ListView<ServiceInfo> serverList;
	@FXML
	private TextField addressField;
	@FXML
	private Button connectButton;
	@FXML
	private Label statusLabel;
	@FXML
	private ProgressBar progressBar;
	@FXML
	private SettingsController settingsController;

	/**
	 * Stays null until setConnectHandler is called; until then connect parses the field but does
	 * nothing with it.
	 */
	@Nullable
	private BiConsumer<String, Integer> connectHandler;

	@FXML
	private void initialize() {
		serverList.setCellFactory(listView -> new ServerViewCell());
		// A chosen server fills the address field with its first address and port.
		serverList.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, server) -> {
			// A server without addresses is ignored; otherwise only its first address is used.
			if (server != null && server.getHostAddresses().length > 0) {
				setAddress(server.getHostAddresses()[0], server.getPort());
			}
		});
		// With an empty field the button can't fire, so connect never sees an empty address
		// through it.
		connectButton.disableProperty().bind(addressField.textProperty().isEmpty());
	}

	@Override
	public void bindToState(@NotNull LauncherStateObservable state) {
		// The list shows the state's own observable list, so servers found later appear without
		// copying.
		serverList.setItems(state.servicesProperty());
		titleLabel.textProperty().bind(state.titleProperty());
		statusLabel.textProperty().bind(state.textProperty());
		searchIndicator.visibleProperty().bind(state.searchingProperty());
		// -1 means no progress value, shown as an indeterminate bar.
		progressBar.progressProperty().bind(Bindings.createDoubleBinding(
				() -> state.progressProperty().get() < 0 ? ProgressBar.INDETERMINATE_PROGRESS : state.progressProperty().get() / 100.0,
				state.progressProperty()));
		// Errors give the status label the error style, and a running activity shows the progress
		// bar through the visible class.
		bindStyleClass(statusLabel, Style.CSS_ERROR_CLASS, state.errorProperty());
		bindStyleClass(progressBar, Style.CSS_VISIBLE_CLASS, state.activeProperty());
	}

	/**
	 * Keeps a style class in step with a boolean. The listener removes the class and adds it back
	 * only when the value is true, so the class never appears twice. The check at the end covers a
	 * value that was already true before the listener existed.
	 */
	private static void bindStyleClass(@NotNull Node node, @NotNull String styleClass, @NotNull ObservableBooleanValue condition) {
		condition.addListener((observableValue, oldValue, newValue) -> {
			node.getStyleClass().remove(styleClass);
			if (newValue) {
				node.getStyleClass().add(styleClass);
			}
		});
		if (condition.get()) {
			node.getStyleClass().add(styleClass);
		}
	}

	public void setConnectHandler(@NotNull BiConsumer<String, Integer> connectHandler) {
		this.connectHandler = connectHandler;
	}

	public void setAddress(@NotNull String host, int port) {
		// Writes host:port, the form that connect parses back.
		addressField.setText(host + ":" + port);
	}

	public SettingsController getSettingsController() {
		return settingsController;
	}

	/**
	 * Reads host[:port] from the address field; without a port the default port is used.
	 */
	@FXML
	private void connect() {
		// Surrounding blanks are dropped before the colon search.
		String address = addressField.getText().trim();
		int colon = address.lastIndexOf(':');
		// An IPv6 address carries a port only in brackets, e.g. [fe80::1]:16567.
		boolean hasPort = colon > address.lastIndexOf(']') && (address.startsWith("[") || address.indexOf(':') == colon);
		// The brackets stay part of the host, so [fe80::1]:16567 gives the host [fe80::1].
		String host = hasPort ? address.substring(0, colon) : address;
		// Text after the colon that isn't a number, an empty rest as in host: included, makes
		// parseInt throw NumberFormatException.
		int port = hasPort ? Integer.parseInt(address.substring(colon + 1)) : Launcher.DEFAULT_PORT;
		if (connectHandler != null) {
			connectHandler.accept(host, port);
		}
	}
}
