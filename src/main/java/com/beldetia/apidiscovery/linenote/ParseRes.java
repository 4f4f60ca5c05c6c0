package com.beldetia.apidiscovery.linenote;

import java.util.Map;

/**
 * A parsed "command, key: value, key" line.
 */
interface ParseRes {

  /**
   * The line's first item, which names the choice.
   */
  String getCommand();

  /** The parameters by key; a key given without a value maps to "". */
  Map<String, String> getParameters();

}
