/*
 * A serializable printer task: execute runs it once and returns a typed result or throws.
 */
package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.io.Serializable;

public interface PrinterOperation<T> extends Serializable {
  T execute() throws ConnectionException, ZebraIllegalArgumentException;
}
