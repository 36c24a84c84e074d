package de.braretix.permission.persistence;

/**
 * Represents a call back to be executed after a successful commit of the underlying transaction.
 */
@FunctionalInterface
public interface AfterCommitCallback
{
   /**
    * Called only after the transaction commits successfully. It is not called on rollback.
    */
   void afterCommit();
}
