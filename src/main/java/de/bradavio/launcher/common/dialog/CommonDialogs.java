/*
 * Holds shared JavaFX dialog helpers for the launcher. Two yes/no prompts run on the FX thread and
 * block until the user answers. Styling routines work on any Dialog. A static default owner, set
 * by the application, is attached to each prompt built here and to certificate dialogs built
 * elsewhere. applyStyle combines the undecorated, transparent launcher look with an icon chosen
 * from the alert type.
 */
package de.bradavio.launcher.common.dialog;

import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.config.Style;
import de.bradavio.launcher.common.util.FXThreadUtil;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;

/**
 * Dies ist ein gemeinsames Repository für Dialog-Methoden, die zwischen dem
 * t2med-Launcher genutzt werden.
 */
@Log4j2
@UtilityClass
public class CommonDialogs {
	
	/**
	 * Breite der Icons in Dialogen
	 */
	private static final double ICON_SIZE = 24;
	
	/**
	 * Owner for future dialogs
	 */
	private static Window defaultOwner = null;
	
	/**
	 * May return null when no owner has been set; initOwner accepts null, and the dialog then has
	 * no owner window.
	 */
	public Window getDefaultOwner() { return defaultOwner; }
	
	/**
	 * The field is static, so the value is global for the process and affects only dialogs created
	 * afterwards.
	 */
	public void setDefaultOwner(Window defaultOwner) { CommonDialogs.defaultOwner = defaultOwner; }

	/**
	 * Returns true only when the user presses Fortfahren; Abbrechen, closing the dialog or an
	 * empty FX result all give false.
	 */
	public boolean showUpdateDialog(@NotNull UpdateResult updateResult) {
		return FXThreadUtil.runOnFXThreadAndWait(() -> {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			CommonDialogs.applyStyle(alert);
			alert.setTitle("Update bereit zur Installation");
			alert.setHeaderText(
					String.format("Die Version %s des T2med Launchers ist jetzt bereit zur Installation.",
							updateResult.getLatestVersion()));
			alert.setContentText("Zum Fortfahren benötigen Sie möglicherweise Administratorrechte. "
					+ "Der T2med Launcher wird beendet, damit Sie mit dem Update fortfahren können.");
			ButtonType doCancel = new ButtonType("Abbrechen", ButtonBar.ButtonData.CANCEL_CLOSE);
			ButtonType doContinue = new ButtonType("Fortfahren", ButtonBar.ButtonData.OK_DONE);
			// setAll replaces the alert's default buttons, so only these two choices are offered.
			alert.getButtonTypes().setAll(doCancel, doContinue);
			alert.initOwner(getDefaultOwner());
			return alert.showAndWait().orElse(null) == doContinue;
		}).orElse(false);
	}
	
	/**
	 * Uses the same blocking pattern as showUpdateDialog and returns true only for the Fortfahren
	 * button.
	 */
	public boolean showDevelopSignatureDialog() {
		return FXThreadUtil.runOnFXThreadAndWait(() -> {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			CommonDialogs.applyStyle(alert);
			alert.setTitle("Signatur für Produktivbetrieb fehlt");
			alert.setHeaderText("Es fehlt die Signatur für den Produktivbetrieb.");
			alert.setContentText("Einige Dateien wurden nicht für den Produktivbetrieb signiert.\nMöchten Sie trotzdem fortfahren?");
			ButtonType yes = new ButtonType("Fortfahren", ButtonBar.ButtonData.YES);
			ButtonType no = new ButtonType("Abbrechen", ButtonBar.ButtonData.NO);
			alert.getButtonTypes().setAll(yes, no);
			alert.initOwner(getDefaultOwner());
			return alert.showAndWait().orElse(null) == yes;
		}).orElse(false);
	}
	
	/**
	 * Wendet den T2med-Dialogstil ({@link #applyT2medStyle}) und ein zum
	 * Alert-Typ passendes Icon an.
	 * 
	 * @param dialog der zu aktualisierende Dialog
	 */
	public void applyStyle(@NotNull Dialog<?> dialog) {
		applyT2medStyle(dialog);
		applyGraphic(dialog);
		// Lets the pane grow to its preferred height so that long text is not cut off.
		dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	}
	
	/**
	 * Setzt bei Alerts ein zum Alert-Typ passendes Icon.
	 * 
	 * @param dialog der zu aktualisierende Dialog
	 */
	private void applyGraphic(@NotNull Dialog<?> dialog) {
		// Plain Dialogs that are not Alerts get no icon.
		if (dialog instanceof Alert alert) {
			String resource;
			switch (alert.getAlertType()) {
			case ERROR:
				resource = "error.png";
				break;
			case WARNING:
				resource = "warning.png";
				break;
			// CONFIRMATION, INFORMATION and NONE all fall back to the info icon.
			default:
				resource = "info.png";
			}
			
			Image image = null;
			try {
				// The resource name is resolved relative to this class's package.
				final String url = CommonDialogs.class.getResource(resource).toURI().toURL().toExternalForm();
				image = new Image(url);
			} catch (MalformedURLException | URISyntaxException e) {
				// On a URL conversion failure the image stays null, and the alert keeps its
				// default graphic.
				log.debug(e.getMessage());
			}
			Optional.ofNullable(image)
				.ifPresent(it -> alert.getDialogPane().setGraphic(createIcon(it)));
		}
	}
	
	private ImageView createIcon(Image image) {
		final ImageView icon = new ImageView(image);
		// Only the width is fixed; preserving the ratio derives the height from it.
		icon.setFitWidth(ICON_SIZE);
		icon.setPreserveRatio(true);
		icon.setSmooth(true);
		return icon;
	}
	
	/**
	 * Entfernt die Fensterdekoration, setzt das Launcher-Stylesheet und einen
	 * transparenten Hintergrund.
	 * 
	 * @param dialog der zu aktualisierende Dialog
	 */
	public void applyT2medStyle(@NotNull Dialog<?> dialog) {
		// Deco
		dialog.initStyle(StageStyle.UNDECORATED);
		dialog.getDialogPane().getStylesheets().addAll(Style.DIALOG_STYLESHEET);
		dialog.getDialogPane().getStyleClass().addAll(Style.CSS_DIALOG_CLASS);
		
		// Transparent background
		final Stage dialogStage = (Stage)dialog.getDialogPane().getScene().getWindow();
		// Stage styles can only be set before the stage is first shown, so this method must run
		// before show or showAndWait.
		dialogStage.initStyle(StageStyle.TRANSPARENT);
		// The transparent scene fill and the transparent stage together leave only the styled pane
		// visible, with no plain window background.
		dialog.getDialogPane().getScene().setFill(Color.TRANSPARENT);
	}
	
	/**
	 * Setzt das einfache Dialog-Stylesheet.
	 * 
	 * @param dialog der zu aktualisierende Dialog
	 */
	public void applyFXStyle(@NotNull Dialog<?> dialog) {
		// Deco
		dialog.getDialogPane().getStylesheets().addAll(Style.BASIC_DIALOG_STYLESHEET);
		// Unlike applyT2medStyle, this keeps the native window decoration and background and adds
		// no icon.
		dialog.getDialogPane().getStyleClass().addAll(Style.CSS_DIALOG_CLASS);
	}
}
