/*
 * Signals that a downloaded file's signature was judged invalid; the message names the file only
 * by its name, without its directory.
 */
package de.bradavio.launcher.common.exception;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class InvalidSignatureException extends LauncherException {

    public InvalidSignatureException(@NotNull File file) {
        super(String.format("Die Signatur für die Datei \"%s\" ist ungültig.", file.getName()));
    }
}
