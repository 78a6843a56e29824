/*
 * Holds the map from server to fingerprint that Jackson reads and writes. Server keys go through
 * the custom key serializer and deserializer, because JSON object keys must be strings. The no-arg
 * constructor and the setter serve Jackson, and the map constructor keeps the caller's map without
 * copying it.
 */
package de.bradavio.tls;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CertificateStore {

  @JsonDeserialize(keyUsing = ServerKeyDeserializer.class)
  @JsonSerialize(keyUsing = ServerKeySerializer.class)
  private Map<Server, String> certStoreMap;

  public CertificateStore(@NotNull Map<Server, String> certStore) {
    this.certStoreMap = certStore;
  }

  public String get(@NotNull Server server) {
    return this.certStoreMap.get(server);
  }

  public void put(@NotNull Server server, @NotNull String hash) {
    this.certStoreMap.put(server, hash);
  }

  /**
   * Clears first, so passing null leaves the store empty.
   */
  public void replaceAll(CertificateStore certStore) {
    certStoreMap.clear();
    if (null != certStore) {
      this.certStoreMap.putAll(certStore.certStoreMap);
    }
  }

  public int size() {
    // Guards null because the no-arg constructor leaves the map unset.
    return this.certStoreMap != null ? this.certStoreMap.size() : 0;
  }

  public CertificateStore() {
  }

  public Map<Server, String> getCertStoreMap() {
    return certStoreMap;
  }

  public void setCertStoreMap(Map<Server, String> certStoreMap) {
    this.certStoreMap = certStoreMap;
  }
}
