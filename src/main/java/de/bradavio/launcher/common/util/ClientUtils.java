package de.bradavio.launcher.common.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.exec.OS;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Diverse Hilfsmethoden
 */
@Log4j2
public class ClientUtils {

  private static final String STANDARDAKTIONEN_WERDEN_NICHT_UNTERSTUETZT = "Standardaktionen für Dateien und URLs werden nicht unterstützt.";


  /**
   * Konstruktor für statische Helferklasse
   */
  private ClientUtils() {
    // Statische Helferklasse
  }

  /**
   * Eine Adresse im Standardbrowser öffnen.
   *
   * @param address z.B. {@code http://www.example.com/}
   * @return erfolgreich ausgeführt?
   * @see #openAddressInDefaultBrowser(URI)
   */
  public static boolean openAddressInDefaultBrowser(String address) {
    URI uri = null;
    try {
      uri = new URI(address);
    } catch (URISyntaxException e) {
      log.error(String.format("Ungültige URI \"%s\" angegeben.", address));
      log.debug(String.format("Invalid URI \"%s\".", address), e);
    }
    // After a syntax error uri is still null here, so the overload logs and returns false instead
    // of throwing.
    return openAddressInDefaultBrowser(uri);
  }

  /**
   * Vorm Öffnen prüfen, ob Standardbrowser unterstützt wird.
   *
   * @param uri die {@link URI}, die geöffnet werden soll
   * @return erfolgreich ausgeführt?
   * @see #openAddressInDefaultBrowser(String)
   * @see Desktop#isDesktopSupported()
   * @see Desktop#isSupported(Desktop.Action)
   * @see Desktop#browse(URI)
   */
  public static boolean openAddressInDefaultBrowser(URI uri) {
    // Catches both a failed parse (null) and an empty address.
    if (null == uri || StringUtils.isBlank(uri.toString())) {
      log.error("Keine URI angegeben.");
      return false;
    }

    // Windows und Mac nutzen Desktop#browse
    if (OS.isFamilyWindows() || OS.isFamilyMac()) {
      if (Desktop.isDesktopSupported()) {
        return tryBrowsingUriWithDefaultBrowser(uri);
      } else {
        log.error(STANDARDAKTIONEN_WERDEN_NICHT_UNTERSTUETZT);
        return false;
      }
    }

    // Alle anderen Systeme (z.B. Linux) nutzen xdg-open
    return openAddressInDefaultBrowserViaXDG(uri);
  }

  /**
   * Standardbrowser mittels {@link Desktop#browse(URI)} starten
   *
   * @param uri die zu öffnende URI
   * @return erfolgreich ausgeführt?
   */
  private static boolean tryBrowsingUriWithDefaultBrowser(URI uri) {
    Desktop desktop = Desktop.getDesktop();
    // Desktop support as a whole does not imply the BROWSE action, so it is checked separately.
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
      try {
        log.debug(String.format("Opening \"%s\" in default browser...", uri.toString()));
        desktop.browse(uri);
        return true;
      } catch (IOException ex) {
        log.error("Fehler beim Öffnen der Datei im Standardprogramm.");
        log.debug("Error opening file in default application.", ex);
        return false;
      }
    } else {
      log.error("Öffnen des Standardbrowsers wird nicht unterstützt.");
      return false;
    }
  }

  /**
   * XDG benutzen, um die Datei im Standardprogramm zu öffnen.
   * <p>XDG = X Desktop Group, a standards group</p>
   *
   * @param urlString der zu öffnende String (z.B. {@code http://www.example.com/})
   * @return erfolgreich ausgeführt?
   */
  private static boolean openInDefaultAppViaXDG(String urlString) {
    log.debug(String.format("Using \"xdg-open\" to open \"%s\".", urlString));
    // The address is passed as one argument without a shell, so spaces or shell characters in it
    // are not interpreted.
    ProcessBuilder processBuilder = new ProcessBuilder("xdg-open", urlString);
    return launchApp(processBuilder);
  }

  /**
   * XDG benutzen, um den Standardbrowser zu öffnen.
   *
   * @param uri die zu öffnende URI
   * @return erfolgreich ausgeführt?
   * @see #openInDefaultAppViaXDG(String)
   */
  private static boolean openAddressInDefaultBrowserViaXDG(URI uri) {
    return openInDefaultAppViaXDG(uri.toString());
  }

  private static boolean launchApp(@NotNull ProcessBuilder processBuilder) {
    try {
      // Success means only that the process started; its exit code and whether anything actually
      // opened are not checked.
      processBuilder.start();
      return true;
    } catch (IOException e) {
      log.error("Prozess konnte nicht gestartet werden.");
      log.debug("Process couldn't be started.", e);
      return false;
    }
  }
}
