/*
 * Shows a blocking dialog that asks the user whether to trust a server's TLS certificate
 * fingerprint. The public entry point hands the work to the JavaFX thread and waits for the
 * answer. The implementation shows an info dialog for a first connection, or a warning with both
 * fingerprints when the certificate has changed. For any other validation result it returns false
 * without showing a dialog. Shared helpers build the fingerprint boxes and the more-information
 * link box.
 */
package de.bradavio.launcher.common.dialog;

import de.bradavio.launcher.common.util.ClientUtils;
import de.bradavio.launcher.common.util.FXThreadUtil;
import de.bradavio.tls.CertificateValidationResult;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CertificateValidationDialogs {
	
	/**
	 * Used both as the visible link text and as the address opened in the default browser.
	 */
	private static final String T2MED_SICHERHEIT_URL = "https://www.launcher-vendor.example/sicherheit";
	
	public static boolean showUserTrustForServerDialog(
			String host, 
			int port, 
			String calculatedHash, 
			String storedHash, 
			CertificateValidationResult validationResult) {
		
		// Can be called from any thread; an empty result from the FX helper counts as a refusal.
		return FXThreadUtil.runOnFXThreadAndWait(() ->
			showUserTrustForServerDialogImpl(host, port, calculatedHash, 
					storedHash, validationResult)).orElse(false);
	}
	
	/**
	 * Must run on the FX thread because it builds JavaFX controls and blocks in showAndWait.
	 */
	@SuppressWarnings("ExtractMethodRecommender")
    private static boolean showUserTrustForServerDialogImpl(
			String host, 
			int port, 
			String calculatedHash, 
			String storedHash, 
			CertificateValidationResult validationResult) {
		
		log.info("Präsentiere Dialog zur Zertifikatsbestätigung...");
		ButtonType connectButton = new ButtonType("Verbinden", ButtonBar.ButtonData.OK_DONE);
		ButtonType cancelButton = new ButtonType("Abbrechen", ButtonBar.ButtonData.CANCEL_CLOSE);
		
		Alert alert;
		String title;
		VBox vBox = new VBox();
		vBox.getStyleClass().add("container");
		
		//first connection
		if (validationResult == CertificateValidationResult.NOT_FOUND) {
			alert = new Alert(Alert.AlertType.INFORMATION);
			title = "Erstverbindung mit T2med-Server";
			
			//description
			Label description = new Label(String.format("Sie sind dabei sich zum ersten Mal mit dem "
					+ "Server \"%s\" auf Port \"%s\" zu verbinden. Bitte stellen Sie sicher, "
					+ "dass der Fingerabdruck mit dem Ihres Servers übereinstimmt.", host, port));
			description.setWrapText(true);
			
			//fingerprint
			Node calculatedHashContainer = buildHashContainer("Fingerabdruck des Servers (SHA-256):", calculatedHash);
			
			//info container
			Node infosContainer = buildInfoContainer();
			
			//combine
			vBox.getChildren().addAll(description, calculatedHashContainer, infosContainer);
			
		}
		//fingerprint mismatch
		else if(validationResult == CertificateValidationResult.MISMATCH) {
			alert = new Alert(Alert.AlertType.WARNING);
			title = "Unstimmigkeit beim Zertifikat";
			
			//description
			Label description = new Label(String.format("Sie versuchen sich mit dem Server \"%s\" auf "
					+ "Port \"%s\" zu verbinden. Das SSL-Zertifikat hat sich seit der letzten Verbindung geändert. "
					+ "Bitte überprüfen Sie den angezeigten Fingerabdruck mit dem Ihres Servers. "
					+ "\nFalls Sie Fragen haben, melden Sie sich bitte bei Ihrem Systemadministrator.", host, port));
			description.setWrapText(true);
			
			//current fingerprint
			Node calculatedHashContainer = buildHashContainer("Fingerabdruck des Servers (SHA-256):", calculatedHash);
			
			//expected fingerprint
			Node storedHashContainer = buildHashContainer("Erwarteter Fingerabdruck (SHA-256):", storedHash);
			
			//info container
			Node infosContainer = buildInfoContainer();
			
			vBox.getChildren().addAll(description, calculatedHashContainer, storedHashContainer, infosContainer);
			
		}
		//no dialog for any other result
		else {
			// Returns before any dialog or log entry, so callers cannot tell "not asked" apart
			// from "rejected".
			return false;
		}
		
		//build alert
		CommonDialogs.applyStyle(alert);
		alert.getButtonTypes().setAll(connectButton, cancelButton);
		alert.setTitle(title);
		alert.setHeaderText(title);
		alert.getDialogPane().setPrefWidth(400);
		alert.getDialogPane().setContent(vBox);
		alert.getDialogPane().getStyleClass().addAll("alert");
		alert.initOwner(CommonDialogs.getDefaultOwner());
		
		//show alert and return result
		Optional<ButtonType> result = alert.showAndWait();
		// Any outcome other than the connect button, including Cancel or closing the window
		// without a choice, yields false.
		boolean shouldContinue = result.orElse(null) == connectButton;
		log.info(shouldContinue ? "Zertifikat wurde bestätigt." : "Zertifikat wurde abgelehnt.");
		return shouldContinue;
	}
	
	/**
	 * The hash label wraps so that a long fingerprint fits within the 400 px pane width.
	 */
	private static Node buildHashContainer(String title, String hash) {
		Label hashTitle = new Label(title);
		Label hashText = new Label(hash);
		hashText.setWrapText(true);
		
		VBox hashContainer = new VBox(hashTitle, hashText);
		hashContainer.getStyleClass().add("container");
		return hashContainer;
	}
	
	private static Node buildInfoContainer() {
		Label infosTitle = new Label("Weitere Informationen unter:");
		Hyperlink infosLink = new Hyperlink(T2MED_SICHERHEIT_URL);
		infosLink.setOnAction(event -> ClientUtils.openAddressInDefaultBrowser(T2MED_SICHERHEIT_URL));
		
		VBox infosContainer = new VBox(infosTitle, infosLink);
		infosContainer.getStyleClass().add("container");
		return infosContainer;
	}
}
