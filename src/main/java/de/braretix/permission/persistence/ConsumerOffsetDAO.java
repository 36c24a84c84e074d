/*
 * Persists a long offset per topic name and reads back the stored offsets for requested topics.
 */
package de.braretix.permission.persistence;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

public interface ConsumerOffsetDAO
{
   void storeOffsets( final Map<String, Long> offsetMap );

   ImmutableMap<String, Long> getOffsets( final Set<String> topics );
}
