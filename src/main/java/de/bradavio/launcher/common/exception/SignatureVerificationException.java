/*
 * Signals that checking a file's signature itself failed, as distinct from giving an invalid
 * result; only the file name is reported.
 */
package de.bradavio.launcher.common.exception;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class SignatureVerificationException extends LauncherException {

    public SignatureVerificationException(@NotNull File file) {
        super(String.format("Beim Prüfen der Signatur für die Datei \"%s\" ist ein Fehler aufgetreten.", file.getName()));
    }
}
