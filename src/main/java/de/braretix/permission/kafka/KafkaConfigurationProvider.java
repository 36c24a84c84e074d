package de.braretix.permission.kafka;

import com.google.common.annotations.VisibleForTesting;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.jspecify.annotations.Nullable;

public interface KafkaConfigurationProvider {
	/**
	 * Kafka Consumer without group, useful for manually assigning partitions
	 *
	 * @return null if kafka is disabled by configuration
	 */
	@Nullable
	default Consumer<String, String> manualAssignmentStringConsumer() {
		// A null group id leaves group.id unset, so the returned consumer must be given partitions
		// by hand rather than subscribed.
		return stringConsumer(null);
	}

	/**
	 * @return null if kafka is disabled by configuration
	 */
	@Nullable
	Consumer<String, String> stringConsumer(@Nullable String groupId);

	/**
	 * @return null if kafka is disabled by configuration
	 */
	@Nullable
	Consumer<String, String> stringConsumer(String groupId, int maxChunkSize);

	/**
	 * @return null if kafka is disabled by configuration
	 */
	@Nullable
	Properties producerConfig();

	/**
	 * Used as the suffix of consumer group names.
	 */
	String getKafkaGroupIdentifier();

	@VisibleForTesting
	boolean isKafkaEnabled();
}
