package de.bradavio.launcher.app.view;

import de.bradavio.launcher.app.controller.ServerViewCellController;

import javafx.scene.control.ListCell;

import javax.jmdns.ServiceInfo;

public class ServerViewCell extends ListCell<ServiceInfo> {

    @Override
    public void updateItem(ServiceInfo serviceInfo, boolean empty) {
        // The super call keeps the cell's item and empty state current. Each non-null item gets a
        // newly built controller and graphic; an empty cell shows none.
        super.updateItem(serviceInfo, empty);
        if (!empty && null != serviceInfo) {
            ServerViewCellController controller = new ServerViewCellController();
            controller.setServiceInfo(serviceInfo);
            setGraphic(controller.getCell());
        } else {
            setGraphic(null);
        }
    }
}
