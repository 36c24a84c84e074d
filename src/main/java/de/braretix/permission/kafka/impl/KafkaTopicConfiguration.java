/*
 * Outside the test profile, declares Kafka admin beans and the topics the permission consumers
 * read. Spring Kafka's KafkaAdmin creates the NewTopic beans from the context on the broker when
 * it initializes, so the topic definitions here only take effect through that admin bean. Both
 * admin beans are null when no bootstrap server is configured. Every topic is compacted with a
 * replication factor of 1. The config topic has one partition and the others have five.
 */
package de.braretix.permission.kafka.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import de.braretix.permission.kafka.ConfigConsumer;
import de.braretix.permission.kafka.ItemConsumer;
import de.braretix.permission.kafka.MultiRoleConsumer;
import de.braretix.permission.kafka.SingleRoleConsumer;

import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.config.TopicConfig;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaAdmin;

@Profile("!test")
@Configuration
public class KafkaTopicConfiguration {
	/**
	 * 7 days × 24 h × 3600 s × 1000 ms = 604,800,000.
	 */
	private static final String SEVEN_DAYS_IN_MS = "604800000";
	/**
	 * Compaction keeps the latest value per key. Segments roll after seven days, which makes them
	 * eligible for compaction, and deletion markers stay for seven days after compaction.
	 */
	private static final ImmutableMap<String, String> DEFAULT_TOPIC_CONFIG = ImmutableMap.of(
			"delete.retention.ms", SEVEN_DAYS_IN_MS,
			"segment.ms", SEVEN_DAYS_IN_MS,
			"cleanup.policy", TopicConfig.CLEANUP_POLICY_COMPACT
	);

	@Bean
	@Nullable
	public KafkaAdmin admin(
			@Value("${kafka.boostrapServers:}") @Nullable final String bootstrapServer,
			@Value("${kafka.security.protocol:PLAINTEXT}") final String securityProtocol,
			@Value("${kafka.ssl.keystore.location:}") final String keystoreLocation,
			@Value("${kafka.ssl.keystore.type:}") final String keystoreType,
			@Value("${kafka.ssl.truststore.location:}") final String truststoreLocation,
			@Value("${kafka.ssl.truststore.type:}") final String truststoreType) {
		// Null or empty disables both admin beans. Only these two cases are checked, and the value
		// is not trimmed.
		if (Strings.isNullOrEmpty(bootstrapServer)) {
			return null;
		}

		// Map.of throws on null values. The bootstrap value was checked above, the security
		// protocol defaults to PLAINTEXT, and the other values default to empty strings.
		Map<String, Object> configs = Map.of(
				AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServer,
				"security.protocol", securityProtocol,
				"ssl.keystore.location", keystoreLocation,
				"ssl.keystore.type", keystoreType,
				"ssl.truststore.location", truststoreLocation,
				"ssl.truststore.type", truststoreType
		);
		KafkaAdmin kafkaAdmin = new KafkaAdmin(configs);
		// Startup fails, rather than continuing, when the broker cannot be reached during
		// initialization.
		kafkaAdmin.setFatalIfBrokerNotAvailable(true);
		return kafkaAdmin;
	}

	@Bean
	@SuppressWarnings("DuplicatedCode")
	@Nullable
	public AdminClient adminClient(
			@Value("${kafka.boostrapServers:}") @Nullable final String bootstrapServer,
			@Value("${kafka.security.protocol:PLAINTEXT}") final String securityProtocol,
			@Value("${kafka.ssl.keystore.location:}") final String keystoreLocation,
			@Value("${kafka.ssl.keystore.type:}") final String keystoreType,
			@Value("${kafka.ssl.truststore.location:}") final String truststoreLocation,
			@Value("${kafka.ssl.truststore.type:}") final String truststoreType) {
		if (Strings.isNullOrEmpty(bootstrapServer)) {
			return null;
		}

		Map<String, Object> configs = Map.of(
				AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServer,
				"security.protocol", securityProtocol,
				"ssl.keystore.location", keystoreLocation,
				"ssl.keystore.type", keystoreType,
				"ssl.truststore.location", truststoreLocation,
				"ssl.truststore.type", truststoreType
		);

		// The client is AutoCloseable, so Spring's inferred destroy method closes it on shutdown.
		return AdminClient.create(configs);
	}

	private static NewTopic topicFactory(final String topicName) {
		// Single partition.
		return topicFactory(topicName, 1);
	}

	private static NewTopic topicFactory(final String topicName, final int partitions) {
		// Replication factor 1: each partition lives on one broker only.
		NewTopic topic = new NewTopic(topicName, partitions, (short) 1);
		return topic.configs(DEFAULT_TOPIC_CONFIG);
	}

	@Bean
	public NewTopic permissionConfigTopic() {
		return topicFactory(ConfigConsumer.TOPIC);
	}

	@Bean
	public NewTopic permissionItemTopic() {
		// Five partitions let up to five consumers in one group share the load.
		return topicFactory(ItemConsumer.TOPIC, 5);
	}

	@Bean
	public NewTopic permissionSingleRoleAssignment() {
		return topicFactory(SingleRoleConsumer.TOPIC, 5);
	}

	@Bean
	public NewTopic permissionMultiRoleAssignment() {
		return topicFactory(MultiRoleConsumer.TOPIC, 5);
	}

}
