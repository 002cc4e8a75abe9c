package com.zebra.smb.sdk;

import java.io.FilterOutputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * Used to remove double quotes from data written through it.
 */
class QuoteRemovingOutputStream extends FilterOutputStream {

  public QuoteRemovingOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * FilterOutputStream routes its array writes through this method byte by byte, so bulk writes
   * are filtered too. SneakyThrows rethrows IOException without declaring it.
   */
  @Override
  @SneakyThrows
  public void write(int b) {
    byte[] quote = "\"".getBytes();
    if (quote[0] != b) {
      super.write(b);
    }
  }
}
