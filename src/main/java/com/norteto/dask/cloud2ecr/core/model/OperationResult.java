package com.norteto.dask.cloud2ecr.core.model;

/**
 * Outcome of one use-case step: its status and, on failure, the reason.
 */
public class OperationResult<T> {
  private final OperationStatus status;
  private final String message;

  private OperationResult(OperationStatus status, String message) {
    this.status = status;
    this.message = message;
  }

  public static <T> OperationResult<T> failure(String message) {
    return new OperationResult<>(OperationStatus.FAILED, message);
  }

  public static OperationResult<Void> success() {
    return new OperationResult<>(OperationStatus.SUCCESS, null);
  }
}
