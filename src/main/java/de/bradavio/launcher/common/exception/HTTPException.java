/*
 * Reports an unexpected HTTP status, with the numeric code placed in the German message.
 */
package de.bradavio.launcher.common.exception;

public class HTTPException extends LauncherException {

    public HTTPException(int statuscode) {
        super(String.format("Die HTTP-Anfrage ist mit dem Status-Code \"%s\" beantwortet worden.", statuscode));
    }
}
