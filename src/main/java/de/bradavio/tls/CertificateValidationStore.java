package de.bradavio.tls;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CertificateValidationStore {
  private static final Logger log = LogManager.getLogger(CertificateValidationStore.class);

  private final File certStoreFile;
  private final ObjectMapper mapper = new ObjectMapper();
  private final CertificateStore certStore;

  public CertificateValidationStore(final String certStoreFilePath) {
    certStore = new CertificateStore(new HashMap<>());

    if (!isBlank(certStoreFilePath)) {
      certStoreFile = new File(certStoreFilePath);
      if (!certStoreFile.exists()) {
        try {
          boolean newFile = certStoreFile.createNewFile();
          this.store();
          if (!newFile) {
            log.debug(String.format("File %s already existed and was recreated.", certStoreFilePath));
          }
        } catch (IOException e) {
          log.error(String.format("Fingerabdruckdatenbank \"%s\" konnte nicht erstellt werden.", certStoreFilePath));
          log.debug(String.format("Couldn't create fingerprint database \"%s\".", certStoreFilePath), e);
        }
      }
      this.readCertStore(certStoreFile);
    } else {
      certStoreFile = null;
    }
  }

  private void readCertStore(@NotNull final File certStoreFile) {
    try {
      certStore.replaceAll(mapper.readValue(certStoreFile, CertificateStore.class));
      log.debug(String.format("Trusting %d server(s).", certStore.size()));
    } catch (Exception e) {
      certStore.replaceAll(null);
      log.error(String.format("Konnte Fingerabdruckdatenbank \"%s\" nicht lesen.", certStoreFile.toString()));
      log.debug(String.format("Couldn't read fingerprint database \"%s\".", certStoreFile.toString()), e);
    }
  }

  /**
   * Validates the given hash for the given server and port.
   *
   * @param host host of the server.
   * @param port port of the server.
   * @param hash calculated hash in ASCII HEX.
   * @return {@link CertificateValidationResult#ACCEPT} when trust is granted for the connection and {@link
   * CertificateValidationResult#REJECT} when trust is denied. {@link CertificateValidationResult#NOT_FOUND} when no
   * hash was found for the given host.
   */
  @NotNull
  public CertificateValidationResult validate(@NotNull final InetAddress host, final int port, @NotNull final String hash) {
    if (port < 0 || port > 65535 || isBlank(hash)) {
      return CertificateValidationResult.REJECT;
    }
    if (host.isLoopbackAddress()) {
      return CertificateValidationResult.ACCEPT;
    }

    List<String> hosts = this.getHostsForAddress(host);
    for (final String h : hosts) {
      Server server = new Server(h, port);
      String storedFingerprint = this.getStoredFingerprintForServer(server);
      if (null == storedFingerprint) {
        continue;
      }
      if (hash.equals(storedFingerprint)) {
        return CertificateValidationResult.ACCEPT;
      } else {
        return CertificateValidationResult.MISMATCH;
      }
    }
    return CertificateValidationResult.NOT_FOUND;
  }

  /**
   * Returns a list of host strings for the given InetAddress. It contains its literal host name and host address.
   *
   * @param host host address.
   * @return list of host strings.
   */
  @NotNull
  private List<String> getHostsForAddress(@NotNull final InetAddress host) {
    final List<String> hosts = new ArrayList<>();
    hosts.add(host.getHostAddress());
    hosts.add(host.getHostName());
    return hosts;
  }

  /**
   * Stores a fingerprint hash for the given InetAddress and port. If there's already a fingerprint hash stored for the
   * associated host, it will be overwritten.
   *
   * @param host host of the server.
   * @param port port of the server.
   * @param hash fingerprint hash to store.
   */
  public void storeFingerprintForServer(@NotNull final InetAddress host, final int port, @NotNull final String hash) {
    final List<String> hosts = this.getHostsForAddress(host);
    for (String h : hosts) {
      final Server server = new Server(h, port);
      this.storeFingerprintForServer(server, hash);
    }
  }

  public String getStoredFingerprintForServer(@NotNull final InetAddress host, final int port) {
    final List<String> hosts = this.getHostsForAddress(host);
    for (String h : hosts) {
      final Server server = new Server(h, port);
      String fingerprint = this.getStoredFingerprintForServer(server);
      if (null != fingerprint) {
        return fingerprint;
      }
    }
    return null;
  }

  void storeFingerprintForServer(Server server, final String hash) {
    this.certStore.put(server, hash);
    this.store();
  }

  private void store() {
    if (null != certStoreFile) {
      try {
        final String jsonString = mapper.writeValueAsString(certStore);
        FileUtils.writeStringToFile(certStoreFile, jsonString, Charset.defaultCharset());
      } catch (Exception e) {
        log.error(String.format("Konnte Fingerabdruckdatenbank \"%s\" nicht schreiben.", certStoreFile.toString()));
        log.debug(String.format("Couldn't write fingerprint database \"%s\".", certStoreFile.toString()), e);
      }
    }
  }

  /**
   * Returns the stored fingerprint hash for the given server or {@code null} if there is no stored value.
   *
   * @param server The server with the tuple of host and port
   * @return the stored fingerprint hash in ASCII HEX.
   */
  private String getStoredFingerprintForServer(@NotNull final Server server) {
    return this.certStore.get(server);
  }

  private boolean isBlank(final String string) {
    return null == string || string.isEmpty();
  }
}
