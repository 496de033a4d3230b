package com.zalvono.maintenance;

/**
 * A status, and why it is not ACTIVE.
 */
public class StatusResult<T extends Enum<T>> {
  public String errorMessage;

  public T status;

  public StatusResult(T status, String errorMessage) {
    this.errorMessage = errorMessage;
    this.status = status;
  }
}
