/*
 * Keeps each status line the launcher sets as text, in order, so a test can compare the whole
 * sequence. Progress becomes a line such as 42%, titles are dropped and settings are ignored.
 */
package de.bradavio.launcher.app;

import de.bradavio.launcher.app.state.LauncherStateMutator;
import de.bradavio.launcher.common.config.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the status lines that the launcher sets; error lines start with "ERROR ".
 */
class RecordingState implements LauncherStateMutator {

    /**
     * Copy-on-write, because the launcher adds lines from its own threads while a test reads or
     * clears them.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    @Override
    public void startActivity(String statusLine) {
        lines.add(statusLine);
    }

    @Override
    public void startActivity(String statusLine, String titleLine) {
        lines.add(statusLine);
    }

    @Override
    public void updateActivityProgress(int percent, String statusLine) {
        // Only the percent is kept; the status line passed along with it is dropped.
        lines.add(percent + "%");
    }

    @Override
    public void activityFinished(String statusLine) {
        lines.add(statusLine);
    }

    @Override
    public void activityFinished(String statusLine, String titleLine) {
        lines.add(statusLine);
    }

    @Override
    public void error(String errorLine) {
        lines.add("ERROR " + errorLine);
    }

    @Override
    public void settingsUpdated(Settings applicationSettings) {
    }
}
