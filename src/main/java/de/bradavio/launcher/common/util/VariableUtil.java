/*
 * Expands placeholder tokens in a command string into paths from the configuration, plus an
 * OS-specific launcher directory and start command. Each token is replaced everywhere it occurs,
 * and the launcher directory is derived from where this class's code was loaded.
 */
package de.bradavio.launcher.common.util;

import de.bradavio.launcher.api.LauncherConstants.Variables;
import de.bradavio.launcher.common.config.Configuration;

import java.io.File;
import java.net.URISyntaxException;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Diverse Hilfsmethoden
 */

public class VariableUtil {

  /**
   * Platzhalter in einer Zeichenkette durch die passenden Werte ersetzen
   *
   * @param command Zeichenkette mit Platzhaltern
   * @return Zeichenkette mit Werten befuellt
   */
  @NotNull
  public static String replaceVariables(@NotNull String command) {
    // The replacements run in sequence, so text inserted by an earlier step is scanned by the
    // later ones. The last two values are computed on every call, so an unknown OS throws
    // IllegalStateException even when the command has neither token.
    return command
        .replace(Variables.FILE_SEPERATOR, File.separator)
        .replace(Variables.APPLICATION_DIR, Configuration.appDir().getAbsolutePath())
        .replace(Variables.JAR_DIR, Configuration.jarDir().getAbsolutePath())
        .replace(Variables.DESTINATION_DIR, Configuration.updateDir().getAbsolutePath())
        .replace(Variables.LAUNCHER_SKIP_NEXT_AUTO_RECONNECT_FILE, Configuration.skipReconnectFile().getAbsolutePath())
        .replace(Variables.LAUNCHER_DIR, getLauncherDir())
        .replace(Variables.NATIVE_LAUNCHER_START_COMMAND, getNativeLauncherStartCommand())
    ;
  }

  private static String getLauncherDir() {
    @Nullable File jarFile;
    try {
      // If the code source location is not a valid URI, jarFile becomes null, and Mac and Windows
      // then return "".
      jarFile = new File(VariableUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      jarFile = null;
    }
    if (SystemUtils.IS_OS_LINUX) {
      return "/opt/t2med/launcher/";
    } else {
      if (SystemUtils.IS_OS_MAC) {
        if (jarFile == null) {
          return "";
        } else {
          // With a jar at /A/B/C/x.jar this gives /A/B/C/../..; getAbsolutePath does not resolve
          // "..", so the returned string keeps it.
          File launcherDir = new File(String.format("%s/../..", jarFile.getParent()));
          return launcherDir.getAbsolutePath();
        }
      } else {
        if (SystemUtils.IS_OS_WINDOWS) {
          if (jarFile == null) {
            return "";
          } else {
            File launcherDir = new File(String.format("%s", jarFile.getParent()));
            return launcherDir.getAbsolutePath();
          }
        } else {
          throw new IllegalStateException("unknown os");
        }
      }
    }
  }

  private static String getNativeLauncherStartCommand() {
    if (SystemUtils.IS_OS_LINUX) {
      return "/usr/local/bin/t2med-launcher";
    } else {
      if (SystemUtils.IS_OS_MAC) {
        // This relies on getLauncherDir, so a null jar location on Mac yields "open " followed by
        // an empty path.
        return String.format("open %s", getLauncherDir());
      } else {
        if (SystemUtils.IS_OS_WINDOWS) {
          return String.format("%s/T2medClient.exe", getLauncherDir());
        } else {
          throw new IllegalStateException("unknown os");
        }
      }
    }
  }

}
