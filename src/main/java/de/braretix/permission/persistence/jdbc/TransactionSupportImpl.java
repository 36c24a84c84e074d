/*
 * Runs callbacks inside a transaction through Spring's TransactionOperations. The value-returning
 * variant hands back the callback's result, which may be null. The Runnable variant adapts the
 * action to a callback returning null.
 */
package de.braretix.permission.persistence.jdbc;

import de.braretix.permission.persistence.TransactionSupport;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionOperations;

@Service
public class TransactionSupportImpl implements TransactionSupport {

  private final TransactionOperations _transactionOperations;

  @Autowired
  public TransactionSupportImpl(TransactionOperations transactionOperations) {
    _transactionOperations = transactionOperations;
  }

  @Override
  public <T> @Nullable T doInTransaction(TransactionCallback<T> callback) {
    // The transaction status is ignored, so callbacks cannot reach it. Exceptions from the
    // callback propagate out of execute.
    return _transactionOperations.execute(status -> callback.doInTransaction());
  }

  @Override
  public void doInTransaction(Runnable action) {
    _transactionOperations.execute(
        status -> {
          action.run();
          // execute needs a return value; the Runnable has none.
          return null;
        });
  }
}
