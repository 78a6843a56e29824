package de.bradavio.launcher.common.util;

import de.bradavio.launcher.common.config.Configuration;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class AppDirUtils {

  private AppDirUtils() {
  }


  /**
   * Verzeichnis mit Einstellungsdateien erstellen, falls nicht vorhanden.
   *
   * @return Fehlermeldung, sofern das Verzeichnis nicht angelegt werden konnte
   */
  @Nullable
  public static String createAppDir() {
    File appDataDir = Configuration.LAUNCHER_WORKING_DIR;
    String errorMessage = null;
    // mkdir creates only the last path element, so a missing parent directory also ends in the
    // error message.
    if (!appDataDir.exists()) {
      if (!appDataDir.mkdir()) {
        errorMessage =
            String.format("Einstellungsverzeichnis \"%s\" konnte nicht erstellt werden.", appDataDir.getAbsolutePath());
      }
    }
    // null means the directory already existed or was just created.
    return errorMessage;
  }

}
