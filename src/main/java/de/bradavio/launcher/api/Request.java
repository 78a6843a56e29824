package de.bradavio.launcher.api;

import org.jetbrains.annotations.NotNull;

/**
 * This is the device data common to every launcher request, and all three values are required.
 */
public interface Request {
    /**
     * @return operating system information eg. windows, linux, mac
     */
    @NotNull
    String getOs();

    /**
     * @return 64, 32 or aarch64
     */
    @NotNull
    String getArch();

    /**
     * @return launcher version
     */
    @NotNull
    String getVersion();
}
