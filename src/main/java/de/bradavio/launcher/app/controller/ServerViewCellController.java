/*
 * Builds one server-list cell from serverListCell.fxml and fills its labels from a discovered
 * ServiceInfo. The constructor loads the FXML with this instance as controller, so the @FXML
 * fields are injected before setServiceInfo fills them and getCell hands out the grid. The shown
 * name is taken from the first IPv4 address, else the first IPv6 address. When that name only
 * repeats the numeric address, "(unbekannt)" is shown instead.
 */
package de.bradavio.launcher.app.controller;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import javax.jmdns.ServiceInfo;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class ServerViewCellController {

	@FXML
	private GridPane serverListCell;
	@FXML
	private ImageView serverImage;
	@FXML
	private Label serverName;
	@FXML
	private Label serverHost;
	@FXML
	private Label serverPort;

	/**
	 * The service info of this cell
	 */
	private ServiceInfo serviceInfo;

	public ServerViewCellController() {
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/fxml/serverListCell.fxml"));
		// The controller must be set before load() so that this instance, not a new one, receives
		// the injected fields; a load failure is only logged and the fields stay unset.
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException e) {
			log.error(e);
		}
	}

	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(ServiceInfo info) {
		this.serviceInfo = info;

		String hostName = null;
		// The first advertised address is the one shown in the host column; a service without
		// addresses shows "(unbekannt)".
		String hostAddress = info.getHostAddresses().length > 0 ? info.getHostAddresses()[0] : "(unbekannt)";
		try {
			// An empty IPv4 array throws here, which drops to the IPv6 attempt, and failing that
			// to "(unbekannt)".
			hostName = info.getInet4Addresses()[0].getHostName();
		} catch (Exception ex) {
			try {
				hostName = info.getInet6Addresses()[0].getHostName();
			} catch (Exception ex2) {
				log.warn(String.format("Konnnte für \"%s\" keinen Hostname bestimmen.", hostAddress));
				hostName = "(unbekannt)";
			}
		} finally {
			if (StringUtils.equals(hostName, hostAddress) || StringUtils.equals("[" + hostName + "]", hostAddress)) {
				hostName = "(unbekannt)";
			}
		}

		// Bind value to label
		this.serverName.setText(hostName);
		this.serverHost.setText(hostAddress);
		this.serverPort.setText(String.valueOf(info.getPort()));
	}

	public GridPane getCell() {
		return this.serverListCell;
	}

}
