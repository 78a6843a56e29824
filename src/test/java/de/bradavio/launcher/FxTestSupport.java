package de.bradavio.launcher;

import de.bradavio.launcher.common.util.FXThreadUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Starts the JavaFX toolkit (headless Monocle, see the surefire settings), answers dialogs as a user would and waits
 * for what the launcher does in the background.
 */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    public static void startToolkit() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        Platform.setImplicitExit(false);
        started.await(10, TimeUnit.SECONDS);
    }

    /**
     * Runs on the JavaFX thread and waits; what it throws, an assertion too, is thrown here.
     */
    public static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * Waits until a dialog with a button of that text shows, and presses it.
     */
    public static void press(String buttonText) throws Exception {
        for (int i = 0; i < 300; i++) {
            Button button = onFx(() -> Window.getWindows().stream()
                .map(window -> window.getScene().getRoot())
                .filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast)
                .flatMap(pane -> pane.getButtonTypes().stream().filter(type -> type.getText().equals(buttonText)).map(pane::lookupButton))
                .map(Button.class::cast)
                .findFirst().orElse(null));
            if (button != null) {
                FXThreadUtil.runOnFXThread(button::fire);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with the button \"" + buttonText + "\" was shown.");
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Waited in vain for: " + what);
        }
    }
}
