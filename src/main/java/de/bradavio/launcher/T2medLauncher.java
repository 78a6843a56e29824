/*
 * Entry point that passes the command-line arguments unchanged to
 * LauncherFxApplication.launchWithJavaFX.
 */
package de.bradavio.launcher;

import de.bradavio.launcher.app.LauncherFxApplication;

public class T2medLauncher {
    public static void main(String[] args) {
        LauncherFxApplication.launchWithJavaFX(args);
    }
}
