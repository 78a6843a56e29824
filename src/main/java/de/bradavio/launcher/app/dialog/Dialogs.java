/*
 * Shows the launcher's error and update dialogs as JavaFX alerts. Each public method builds,
 * styles and shows its alert inside FXThreadUtil.runOnFXThreadAndWait, with CommonDialogs
 * providing the style and the owner window. The exception path logs first, drops errors whose top
 * stack frame lies in JavaFX classes, and otherwise shows the stack trace in expandable details.
 * showDownloadUpdateDialog turns the pressed button into an UpdateChoice.
 */
package de.bradavio.launcher.app.dialog;

import de.bradavio.launcher.api.AppResult;
import de.bradavio.launcher.api.UpdateResult;
import de.bradavio.launcher.common.UpdateChoice;
import de.bradavio.launcher.common.dialog.CommonDialogs;
import de.bradavio.launcher.common.util.FXThreadUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Log4j2
@UtilityClass
public final class Dialogs {

	/**
	 * Logs with the thread name and then delegates with a fixed description, so the error ends up
	 * logged twice.
	 */
	public static void showException(@NotNull Thread thread, @NotNull Throwable ex) {
		log.error(String.format("Es ist ein Fehler aufgetreten (%s).", thread.getName()), ex);
		showException(ex, "Es ist ein Fehler aufgetreten.");
	}

	/**
	 * A null description is replaced by fallback text for both the log and the header, so
	 * showExceptionAlert receives non-null text from here.
	 */
	public static void showException(@NotNull Throwable ex, @Nullable String description) {
		log.error(String.format("Es ist ein Fehler aufgetreten: %s", description != null ? description : "Unbekannt"), ex);
		showExceptionAlert(ex, description != null ? description : "Es ist ein Fehler aufgetreten.");
	}

	private static void showExceptionAlert(@NotNull Throwable ex, @Nullable String description) {
		// Ignore exceptions caused by JavaFx
		if (ex.getStackTrace().length > 1) {
			// A Stream can be consumed once, so it is rebuilt on every call.
			final var ignoreExceptionPackages = Stream.of("com.sun.javafx", "com.sun.glass.ui.Window", "javafx.scene.control.Dialog");
			if (ignoreExceptionPackages.anyMatch(problemPackage -> ex.getStackTrace()[0].getClassName().startsWith(problemPackage))) {
				log.error(
						String.format("Es ist ein Fehler innerhalb von JavaFX aufgetreten, dieser Fehler wird in der UI nicht angezeigt: %s", description != null ? description : "Unbekannt"),
						ex
				);
				return;
			}
		}

		// Show dialog
		FXThreadUtil.runOnFXThreadAndWait(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			CommonDialogs.applyStyle(alert);
			alert.setTitle("Fehler");
			if (description != null) {
				alert.setHeaderText(description);
			}
			// Without content text the alert shows just the header plus the expandable details.
			alert.setContentText(null);

			// Create expandable Exception.
			try (StringWriter stringWriter = new StringWriter();
				 PrintWriter printWriter = new PrintWriter(stringWriter)) {
				ex.printStackTrace(printWriter);
				String exceptionText = stringWriter.toString();

				Label label = new Label("Fehlerdetails:");

				TextArea textArea = new TextArea(exceptionText);
				textArea.setEditable(false);
				textArea.setWrapText(true);

				// Unbounded max sizes plus ALWAYS grow let the text area fill the expanded area
				// when the dialog is resized.
				textArea.setMaxWidth(Double.MAX_VALUE);
				textArea.setMaxHeight(Double.MAX_VALUE);
				GridPane.setVgrow(textArea, Priority.ALWAYS);
				GridPane.setHgrow(textArea, Priority.ALWAYS);

				GridPane expandableContent = new GridPane();
				expandableContent.setVgap(8);
				expandableContent.setMaxWidth(Double.MAX_VALUE);
				expandableContent.add(label, 0, 0);
				expandableContent.add(textArea, 0, 1);

				// Set expandable Exception into the dialog pane.
				alert.getDialogPane().setExpandableContent(expandableContent);
			} catch(Exception e) {
				log.error("Bei der Anzeige der Exception ist ein Fehler aufgetreten.", e);
			}
			alert.initOwner(CommonDialogs.getDefaultOwner());
			alert.showAndWait();
		});
	}

	/**
	 * Only the version comes from the result; the user is pointed to the log file for details.
	 */
	public static void showAppErrorDialog(@NotNull AppResult appResult) {
		FXThreadUtil.runOnFXThreadAndWait(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			CommonDialogs.applyStyle(alert);
			alert.setTitle("Fehler beim Starten von T2med");
			alert.setHeaderText(String.format("Beim Start von T2med mit der Version %s ist ein Fehler aufgetreten.", appResult.getVersion()));
			alert.setContentText("Weitere Informationen finden Sie in der Log-Datei. Sollte das Problem bestehen bleiben, kontaktieren Sie Ihren Ansprechpartner.");
			alert.initOwner(CommonDialogs.getDefaultOwner());
			alert.showAndWait();
		});
	}

	/**
	 * The header names the target version, taken from getLatestVersion rather than the installed
	 * one.
	 */
	public static void showUpdateErrorDialog(@NotNull UpdateResult updateResult) {
		FXThreadUtil.runOnFXThreadAndWait(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			CommonDialogs.applyStyle(alert);
			alert.setTitle("Fehler beim Update");
			alert.setHeaderText(String.format("Beim Update auf die Version %s ist ein Fehler aufgetreten.", updateResult.getLatestVersion()));
			alert.setContentText("Weitere Informationen finden Sie in der Log-Datei. Sollte das Problem bestehen bleiben, kontaktieren Sie Ihren Ansprechpartner.");
			alert.initOwner(CommonDialogs.getDefaultOwner());
			alert.showAndWait();
		});
	}

	/**
	 * Blocks on the user's answer and returns UPDATE, SKIP or CANCEL.
	 */
	public static UpdateChoice showDownloadUpdateDialog(@NotNull UpdateResult updateResult) {
		return FXThreadUtil.runOnFXThreadAndWait(() -> {
			final var alert = new Alert(Alert.AlertType.CONFIRMATION);
			CommonDialogs.applyStyle(alert);
			alert.setTitle("Update verfügbar");
			alert.setHeaderText(String.format("Es ist ein Update des T2med Launchers auf Version %s verfügbar.", updateResult.getLatestVersion()));
			if (updateResult.getPriority() == UpdateResult.Priority.REQUIRED) {
				alert.setContentText("Zum Fortfahren muss das Update installiert werden. Soll dies jetzt heruntergeladen und installiert werden?");
			} else {
				alert.setContentText("Es ist empfehlenswert das Update zu installieren. Soll dies jetzt heruntergeladen und installiert werden?");
			}

			final var doUpdate = new ButtonType("Herunterladen", ButtonBar.ButtonData.YES);
			final var doSkip = new ButtonType("Überspringen", ButtonBar.ButtonData.NO);
			final var doCancel = new ButtonType("Abbrechen", ButtonBar.ButtonData.CANCEL_CLOSE);

			// A required update has no skip button, leaving only download or cancel.
			if (updateResult.getPriority() == UpdateResult.Priority.REQUIRED) {
				alert.getButtonTypes().setAll(
						doUpdate,
						doCancel
				);
			} else {
				alert.getButtonTypes().setAll(
						doUpdate,
						doSkip,
						doCancel
				);
			}

			alert.initOwner(CommonDialogs.getDefaultOwner());
			final Optional<ButtonType> result = alert.showAndWait();
			// Buttons are matched by identity against the instances created above; any other
			// outcome, including closing the window, maps to CANCEL.
			if (result.orElse(null) == doUpdate) {
				return UpdateChoice.UPDATE;
			} else if (result.orElse(null) == doSkip) {
				return UpdateChoice.SKIP;
			} else {
				return UpdateChoice.CANCEL;
			}
		}).orElse(UpdateChoice.CANCEL);
	}

}
