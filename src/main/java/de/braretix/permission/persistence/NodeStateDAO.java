/*
 * String key-value store; only getValue is marked as able to return null.
 */
package de.braretix.permission.persistence;

import org.jspecify.annotations.Nullable;

public interface NodeStateDAO
{
   @Nullable
   String getValue( final String key );

   String getValueOrStoreDefault( final String key, final String defaultValue );

   void setValue( final String key, final String value );
}
