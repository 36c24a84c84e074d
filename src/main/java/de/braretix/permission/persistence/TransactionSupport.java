package de.braretix.permission.persistence;

import org.jspecify.annotations.Nullable;

public interface TransactionSupport
{
   /**
    * Executes the given {@link Runnable} in a transaction.
    *
    * @param runnable
    *           {@link Runnable} to execute.
    */
   void doInTransaction( final Runnable runnable );

   /**
    * Executes the given {@link TransactionCallback} in a transaction.
    *
    * @param transactionCallback
    *           {@link TransactionCallback} to execute.
    * @return The result of the {@link TransactionCallback}.
    */
   <T> @Nullable T doInTransaction( final TransactionCallback<T> transactionCallback );

   /**
    * Lets a value-returning lambda run in a transaction. The result may be null, as declared on
    * doInTransaction above.
    */
   @FunctionalInterface
   interface TransactionCallback<T>
   {
      T doInTransaction();
   }
}
