package de.bradavio.tls;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A server by host (name or address) and port; the key under which {@link CertificateStore} keeps a fingerprint.
 */
public class Server {

  private final String host;
  private final int port;

  @JsonCreator
  public Server(@JsonProperty("host") final String host, @JsonProperty("port") final int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Server other && port == other.port && Objects.equals(host, other.host);
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, port);
  }
}
