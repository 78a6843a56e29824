/*
 * Writes a Server map key as a JSON field name containing the server's own JSON text, so
 * CertificateStore's map can be saved as a JSON object.
 */
package de.bradavio.tls;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ServerKeySerializer extends JsonSerializer<Server> {

  private final ObjectMapper mapper = new ObjectMapper();

  @Override
  public void serialize(Server server, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws
      IOException {
    String serverString = mapper.writeValueAsString(server);
    // A field name is required here, because a map key is written as a name and not as a value.
    jsonGenerator.writeFieldName(serverString);
  }
}
