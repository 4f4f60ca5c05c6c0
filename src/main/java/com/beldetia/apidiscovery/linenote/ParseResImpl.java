package com.beldetia.apidiscovery.linenote;

import java.util.Collections;
import java.util.Map;

/**
 * The result of {@link LineParser#parse(String)}.
 */
final class ParseResImpl implements ParseRes {

  private final String command;
  private final Map<String, String> parameters;

  ParseResImpl(String command, Map<String, String> parameters) {
    this.command = command;
    // This is a read-only view, not a copy, so later changes to the passed map show through.
    this.parameters = Collections.unmodifiableMap(parameters);
  }

  @Override
  public String getCommand() {
    return command;
  }

  @Override
  public Map<String, String> getParameters() {
    return parameters;
  }

}
