/*
 * Keeps one shared Jackson ObjectMapper, built once when the class loads, and offers static
 * helpers that read JSON text or a stream into an instance of a given class and write an object
 * back to JSON text.
 */
package de.bradavio.launcher.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class JacksonMapper {

  private static final ObjectMapper mapper = createMapper();

  private static ObjectMapper createMapper() {
    ObjectMapper mapper = new ObjectMapper();
    // The parameter-names module lets JSON fields bind to constructor parameters by name, and
    // unknown JSON fields are ignored instead of failing the read.
    mapper.registerModule(new ParameterNamesModule());
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    return mapper;
  }

  @NotNull
  public static <T> T read(@NotNull String value, @NotNull Class<T> clazz) throws JsonProcessingException {
    return mapper.readValue(value, clazz);
  }

  @NotNull
  public static <T> T read(@NotNull InputStream stream, @NotNull Class<T> clazz) throws IOException {
    return mapper.readValue(stream, clazz);
  }

  @NotNull
  public static String write(@NotNull Object object) throws JsonProcessingException {
    return mapper.writeValueAsString(object);
  }

}
