package io.mpos.transactions;

/**
 * Represents the status of a transaction.
 */
public enum TransactionStatus {
  /**
   * Prefixes in TransactionStatusDetailsCodes name the status each detail code belongs to.
   */
  UNKNOWN,
  INITIALIZED,
  PENDING,
  ACCEPTED,
  APPROVED,
  DECLINED,
  ERROR,
  ABORTED,
  INCONCLUSIVE;
}
