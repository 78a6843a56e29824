package de.bradavio.launcher.common.util;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;

@Log4j2
public class FXThreadUtil {


  /**
   * Action auf dem JavaFX-Thread ausführen
   *
   * @param runnable Action, die im JavaFX-Thread ausgeführt werden
   */
  public static void runOnFXThread(@NotNull Runnable runnable) {
    try {
      // On the FX thread the action runs at once; from other threads it is queued, and this method
      // returns before it runs.
      if (Platform.isFxApplicationThread()) {
        runnable.run();

      } else {
        Platform.runLater(runnable);
      }
    } catch (Exception e) {
      // Exceptions thrown later by a queued runnable are not caught here.
      log.error("Fehler beim Ausführen einer Aktion auf dem JavaFX-Thread.", e);
    }
  }

  /**
   * Action auf dem JavaFX-Thread ausführen. Im Gegensatz zu {@link #runOnFXThread(Runnable)} wartet Nutzer bis zum Beenden der
   * Action im JavaFX-Thread
   *
   * @param runnable Action, die im JavaFX-Thread ausgeführt werden
   */
  public static void runOnFXThreadAndWait(@NotNull Runnable runnable) {
    try {
      // The Runnable is wrapped as a Callable returning null, so the resulting Optional is always
      // empty and is discarded.
      runOnFXThreadAndWait(() -> {
        runnable.run();
        return null;
      });
    } catch (Exception e) {
      log.error("Fehler beim Ausführen einer Aktion auf dem JavaFX-Thread.", e);
    }
  }

  /**
   * Wert erzeugen auf dem JavaFX-Thread ausführen. Im Gegensatz zu {@link #runOnFXThread(Runnable)} wartet Nutzer bis zum Beenden
   * der Methode im JavaFX-Thread
   *
   * @param callable Aktion, die im JavaFX-Thread ausgeführt werden
   * @param <T>      Ergebnistyp
   * @return Ergebnis der Aktion
   */
  @NotNull
  public static <T> Optional<T> runOnFXThreadAndWait(@NotNull Callable<T> callable) {
    try {
      // Running directly avoids waiting for a task that this same thread would have to execute,
      // which would never finish.
      if (Platform.isFxApplicationThread()) {
        return Optional.ofNullable(callable.call());
      } else {
        FutureTask<T> callableTask = new FutureTask<>(callable);
        Platform.runLater(callableTask);
        // get() blocks until the FX thread has run the task; an exception in the callable arrives
        // here wrapped and gives an empty Optional, just like a null result.
        return Optional.ofNullable(callableTask.get());
      }
    } catch (Exception e) {
      log.error("Fehler beim Ausführen einer Aktion auf dem JavaFX-Thread.", e);
      return Optional.empty();
    }
  }

}
