/*
 * Write side of the launcher state: callers report that an activity starts, progresses, finishes
 * or fails, and deliver new settings. LauncherStateImpl wraps each call in
 * FXThreadUtil.runOnFXThread.
 */
package de.bradavio.launcher.app.state;

import de.bradavio.launcher.common.config.Settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LauncherStateMutator {

    void startActivity(@NotNull String statusLine);

    void startActivity(@NotNull String statusLine, @NotNull String titleLine);

    /**
     * percent is stored as given, with no clamping to a range.
     */
    void updateActivityProgress(int percent, @Nullable String statusLine);

    void activityFinished(@NotNull String statusLine);

    void activityFinished(@NotNull String statusLine, @Nullable String titleLine);

    void error(@NotNull String errorLine);

    void settingsUpdated(@NotNull Settings applicationSettings);

}
