/*
 * Reports facts about the running JVM and host: one method logs memory, processor count, OS and
 * Java details, and two others map the host to the arch and OS constants used in requests. OS name
 * and version come from /etc/os-release on Linux, with Java system properties as the fallback.
 */
package de.bradavio.launcher.common.util;

import de.bradavio.launcher.api.LauncherConstants.ArchConstants;
import de.bradavio.launcher.api.LauncherConstants.OSConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;

@UtilityClass
@Log4j2
public class SystemInformation {

  public void logSystemInformation() {
    log.info(
        String.format("Zugeteilter Speicher: %.1fGiB, Prozessorkerne/Threads: %d, Prozesstyp: %sbit",
            Runtime.getRuntime().maxMemory() / 1_073_741_824.0,
            Runtime.getRuntime().availableProcessors(),
            System.getProperty("sun.arch.data.model", "?")));
    log.info(String.format("Betriebssystem: %s, Version: %s, Systemarchitektur: %s",
        getOsName(), getOsVersion(), getArch()));
    log.info(String.format("Java-Hersteller: %s, Version: %s, Installationsverzeichnis: %s",
        System.getProperty("java.vendor"),
        System.getProperty("java.version"),
        System.getProperty("java.home")));

  }

  @NotNull
  public String getArchForRequest() {
    String arch = Optional.ofNullable(System.getProperty("os.arch")).orElse("");
    // Only aarch64 on a Mac gives the ARM constant. Any other arch containing "64", aarch64 on
    // Linux included, maps to the 64-bit constant, and a missing property becomes "" and so maps
    // to 32-bit.
    if (arch.equals("aarch64") && SystemUtils.IS_OS_MAC) {
      return ArchConstants.ARCH_ARM_64;
    } else {
      if (arch.contains("64")) {
        return ArchConstants.ARCH_64;
      } else {
        return ArchConstants.ARCH_32;
      }
    }
  }

  @NotNull
  public String getOsNameForRequest() {
    if (SystemUtils.IS_OS_LINUX) {
      return OSConstants.LINUX;
    } else {
      if (SystemUtils.IS_OS_MAC) {
        return OSConstants.MAC;
      } else {
        if (SystemUtils.IS_OS_WINDOWS) {
          return OSConstants.WINDOWS;
        } else {
          // Any OS other than Linux, Mac or Windows throws instead of returning a value.
          throw new IllegalStateException("unknown os");
        }
      }
    }
  }

  @NotNull
  private String getArch() {
    // When this environment variable is set, it takes precedence over os.arch.
    return Optional.ofNullable(System.getenv("PROCESSOR_ARCHITEW6432"))
        .orElse(System.getProperty("os.arch"));
  }

  @NotNull
  private String getOsName() {
    return getOsReleaseValue("NAME", "os.name");
  }

  @NotNull
  private String getOsVersion() {
    return getOsReleaseValue("VERSION_ID", "os.version");
  }

  @NotNull
  private String getOsReleaseValue(@NotNull String feldname, @NotNull String propertyname) {
    if (SystemUtils.IS_OS_LINUX) {
      File osRelease = new File("/etc/os-release");
      Optional<String> value;
      // A missing or unreadable file, or a missing field, falls through to the system property
      // below.
      try (Stream<String> lines = Files.lines(osRelease.toPath())) {
        value = lines.filter(s -> s.startsWith(feldname + "=")).findFirst();
      } catch (IOException e) {
        value = Optional.empty();
      }
      if (value.isPresent()) {
        // NAME="Example OS" splits on quotes into three parts, giving Example OS. VERSION_ID=12
        // has no quotes, so it stays one part and the text after "VERSION_ID=" is used, giving 12.
        String[] parts = value.get().split("\"");
        // Werte in /etc/os-release koennen auch ohne Anfuehrungszeichen stehen
        return parts.length > 1 ? parts[1] : value.get().substring(feldname.length() + 1);
      }
    }
    return System.getProperty(propertyname);
  }

}
