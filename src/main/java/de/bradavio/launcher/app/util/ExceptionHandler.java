/*
 * Builds a user-facing message from a throwable, logs it, and can pass that message on to a state
 * mutator and to a callback handed to FXThreadUtil.runOnFXThread. A separate helper searches a
 * throwable's cause chain for a given type. The two shorter overloads log the throwable's own
 * message with its stack trace.
 */
package de.bradavio.launcher.app.util;

import de.bradavio.launcher.app.state.LauncherStateMutator;
import de.bradavio.launcher.common.exception.LauncherException;
import de.bradavio.launcher.common.util.FXThreadUtil;

import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@UtilityClass
@Log4j2
public class ExceptionHandler {

	public static void handleLauncherException(@NotNull Throwable throwable, @Nullable LauncherStateMutator stateMutator) {
		// Supplies the class logger that Lombok's @Log4j2 creates.
		handleLauncherException(throwable, log, stateMutator);
	}

	public static void handleLauncherException(@NotNull Throwable throwable, @NotNull Logger logger, @Nullable LauncherStateMutator stateMutator) {
		logger.error(throwable.getMessage(), throwable);
	}

	public static <T extends Throwable, R> void handleLauncherException(@NotNull T throwable, @NotNull Logger logger, @Nullable LauncherStateMutator stateMutator, @Nullable BiFunction<T, String, R> function) {
		String message;
		// Futures from supplyAsync wrap failures in CompletionException, so the cause is unwrapped
		// first. A wrapped LauncherException yields its display message, any other cause yields
		// its plain message, and a CompletionException without a cause yields its own message.
		if (throwable instanceof CompletionException exception) {
			if (exception.getCause() instanceof LauncherException launcherException) {
				message = launcherException.getDisplayMessage();
			} else {
				message = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
			}
		} else if (throwable instanceof LauncherException launcherException) {
			message = launcherException.getDisplayMessage();
		} else {
			message = throwable.getLocalizedMessage();
		}
		// The full throwable is logged, so the stack trace keeps the wrapper even when the message
		// comes from the cause.
		logger.error(message, throwable);
		if (stateMutator != null) {
			stateMutator.error(message);
		}
		if (function != null) {
			// The callback gets the original throwable, not the unwrapped cause, together with the
			// chosen message.
			FXThreadUtil.runOnFXThread(() -> function.apply(throwable, message));
		}
	}

	/**
	 * Only the causes are checked, never the throwable itself, and the function is applied to the
	 * first cause of type clazz. A null function result gives an empty Optional, as does reaching
	 * the end of the chain. Example: A caused by B caused by C, with clazz matching C, takes two
	 * steps and returns the function's result for C.
	 */
	public static <T, R> Optional<R> runWhenAnyCauseMatchesExceptionType(@NotNull Throwable throwable, @NotNull Class<T> clazz, @NotNull Function<T, R> function) {
		Throwable cause;
		int level = 0;
		// walk the cause chain, at most 50 levels deep
		while (throwable.getCause() != null && level < 50) {
			cause = throwable.getCause();
			if (clazz.isInstance(cause)) {
				return Optional.ofNullable(function.apply(clazz.cast(cause)));
			}
			// The 50-level bound also ends the loop if a cause chain refers back to itself.
			throwable = cause;
			level++;
		}
		return Optional.empty();
	}

}
