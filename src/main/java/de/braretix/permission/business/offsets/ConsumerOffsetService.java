/*
 * Declares how consumed offsets are stored and waited on, keyed by the string form of a Kafka
 * TopicPartition. Also declares how startup topics are tracked until the initial read counts as
 * complete.
 */
package de.braretix.permission.business.offsets;

import com.google.common.collect.ImmutableMap;

import de.braretix.permission.persistence.AfterCommitCallback;

import java.util.Map;

import org.apache.kafka.common.TopicPartition;

public interface ConsumerOffsetService
{
	default boolean isConsumed(
		final String topic,
		final int partition,
		final long offset,
		final long timeout)
	{
		// Builds the same string key the map variant expects and delegates with a single-entry
		// map.
		return isConsumed(ImmutableMap.of(new TopicPartition(topic, partition) //
			.toString(), offset), timeout);
	}

	boolean isConsumed(Map<String, Long> offsets, long timeout);

	AfterCommitCallback storeOffsets(Map<String, Long> readOffsets);

	void addTopicRequiredToReadAtStartup(String topic);

	void markTopicAsInitialized(final String topic);

	boolean initialOffsetsConsumed();
}
