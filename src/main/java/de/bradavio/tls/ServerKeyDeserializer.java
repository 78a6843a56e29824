/*
 * Rebuilds a Server map key by parsing the key string as JSON. It reverses ServerKeySerializer,
 * which writes each key as the server's JSON text.
 */
package de.bradavio.tls;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ServerKeyDeserializer extends KeyDeserializer {

  private final ObjectMapper mapper = new ObjectMapper();

  @Override
  public Server deserializeKey(String key, DeserializationContext deserializationContext) throws IOException {
    return mapper.readValue(key, Server.class);
  }
}
