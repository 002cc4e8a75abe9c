package com.zebra.smb.sdk;

/**
 * Thrown when a connection operation fails.
 */
public class ConnectionException extends Exception {
  /**
   * This value is fixed so the serialized form stays compatible across rebuilds. Changing it makes
   * previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 4214445194732355173L;

  /**
   *  Constructor.
   * @param msg - the detail message
   */
  public ConnectionException(String msg) {
	super(msg);
  }


  /**
   *  Constructor.
   * @param t - cause
   */
  public ConnectionException(Throwable t) {
    // With only a cause, the message becomes the cause's toString(), or null if the cause is null.
    super(t);
  }

  /**
   *  Constructor.
   * @param msg - the detail message
   * @param t - cause
   */
  public ConnectionException(String msg, Throwable t) {
    super(msg, t);
  }
}
