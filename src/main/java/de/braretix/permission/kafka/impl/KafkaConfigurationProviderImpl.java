/*
 * Builds Kafka client settings from Spring properties and creates string-keyed consumers from
 * them. Consumer and producer settings share the bootstrap and SSL values. Both return null when
 * no bootstrap servers are configured, and callers treat that as Kafka being off. The group
 * identifier is read lazily from the node-state store and then cached. DependsOn makes Spring
 * create the liquibase bean before this one.
 */
package de.braretix.permission.kafka.impl;

import com.google.common.base.Suppliers;

import de.braretix.permission.kafka.KafkaConfigurationProvider;
import de.braretix.permission.persistence.NodeStateDAO;

import java.util.Properties;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@DependsOn("liquibase")
public class KafkaConfigurationProviderImpl implements KafkaConfigurationProvider {
	/**
	 * 32 MiB (32 × 1024 × 1024 bytes) of buffer for records not yet sent.
	 */
	private static final Integer KAFKA_PRODUCER_BUFFER_MEMORY = 33_554_432;
	/**
	 * 16 KiB per partition batch.
	 */
	private static final Integer KAFKA_PRODUCER_BATCH_SIZE = 16_384;

	@Nullable
	private final String _bootstrapServers;

	@Nullable
	private final String _securityProtocol;

	@Nullable
	private final String _keystoreLocation;

	@Nullable
	private final String _keystoreType;

	@Nullable
	private final String _truststoreLocation;

	@Nullable
	private final String _truststoreType;

	private final int _maxChunkSize;

	private final Supplier<String> _consumerGroupIdentifierSupplier;

	private final boolean _kafkaEnabled;

	@Autowired
	public KafkaConfigurationProviderImpl(
			@Value("${kafka.boostrapServers:}") @Nullable final String bootstrapServers,
			@Value("${kafka.consumerMaxChunkSize:500}") final int maxChunkSize,
			@Value("${kafka.enabled:true}") final boolean kafkaEnabled,
			@Value("${kafka.security.protocol:PLAINTEXT}") final String securityProtocol,
			@Value("${kafka.ssl.keystore.location:}") final String keystoreLocation,
			@Value("${kafka.ssl.keystore.type:}") final String keystoreType,
			@Value("${kafka.ssl.truststore.location:}") final String truststoreLocation,
			@Value("${kafka.ssl.truststore.type:}") final String truststoreType,
			final NodeStateDAO keyValueDAO) {
		_kafkaEnabled = kafkaEnabled;
		// Blank values become null, e.g. "  " becomes null and " host:9092 " becomes "host:9092".
		// The null checks in consumerConfig and producerConfig rely on this.
		_bootstrapServers = StringUtils.trimToNull(bootstrapServers);
		// Defaults to 500 and becomes max.poll.records whenever a caller does not pass its own
		// size.
		_maxChunkSize = maxChunkSize;
		// The security protocol defaults to PLAINTEXT and the SSL values to empty strings; they
		// are passed to the clients unchanged.
		_securityProtocol = securityProtocol;
		_keystoreLocation = keystoreLocation;
		_keystoreType = keystoreType;
		_truststoreLocation = truststoreLocation;
		_truststoreType = truststoreType;

		// Memoized: the first get() asks the DAO, passing a fresh random UUID as the default.
		// Every later call returns that cached result without touching the DAO.
		_consumerGroupIdentifierSupplier = Suppliers.memoize(() -> keyValueDAO.getValueOrStoreDefault(
				"KAFKA_CONSUMER_GROUP_IDENTIFIER",
				UUID.randomUUID().toString()));
	}

	@Nullable
	private Properties consumerConfig(@Nullable final String groupId, final int maxChunkSize) {
		if (_bootstrapServers == null) {
			return null;
		}

		Properties props = new Properties();
		props.put("bootstrap.servers", _bootstrapServers);
		// The client never commits offsets on its own. A group with no committed offset starts
		// from the earliest record of each partition.
		props.put("enable.auto.commit", "false");
		props.put("auto.offset.reset", "earliest");
		props.put("max.poll.records", maxChunkSize);
		props.put("security.protocol", _securityProtocol);
		props.put("ssl.keystore.location", _keystoreLocation);
		props.put("ssl.keystore.type", _keystoreType);
		props.put("ssl.truststore.location", _truststoreLocation);
		props.put("ssl.truststore.type", _truststoreType);
		// Without a group id the consumer cannot subscribe and is limited to manually assigned
		// partitions. manualAssignmentStringConsumer takes this path by passing null.
		if (groupId != null) {
			props.put("group.id", groupId);
		}
		return props;
	}

	@Override
	@Nullable
	public Properties producerConfig() {
		if (_bootstrapServers == null) {
			return null;
		}

		Properties props = new Properties();
		props.put("bootstrap.servers", _bootstrapServers);
		// acks=all waits for all in-sync replicas. retries=0 means a failed send is reported and
		// not retried. linger.ms=1 holds records for at most one millisecond to fill a batch.
		props.put("acks", "all");
		props.put("retries", 0);
		props.put("batch.size", KAFKA_PRODUCER_BATCH_SIZE);
		props.put("linger.ms", 1);
		props.put("buffer.memory", KAFKA_PRODUCER_BUFFER_MEMORY);
		props.put("security.protocol", _securityProtocol);
		props.put("ssl.keystore.location", _keystoreLocation);
		props.put("ssl.keystore.type", _keystoreType);
		props.put("ssl.truststore.location", _truststoreLocation);
		props.put("ssl.truststore.type", _truststoreType);
		return props;
	}

	@Nullable
	@Override
	public Consumer<String, String> stringConsumer(@Nullable final String groupId) {
		return stringConsumer(groupId, _maxChunkSize);
	}

	@Nullable
	@Override
	public Consumer<String, String> stringConsumer(@Nullable final String groupId, final int maxChunkSize) {
		// Each consumer gets its own deserializer instances.
		return consumer(groupId, new StringDeserializer(), new StringDeserializer(), maxChunkSize);
	}

	@Nullable
	private <K, V> Consumer<K, V> consumer(
			@Nullable final String groupId,
			final Deserializer<K> keyDeserializer,
			final Deserializer<V> valueDeserializer,
			final int maxChunkSize) {
		Properties config = consumerConfig(groupId, maxChunkSize);
		if (config == null) {
			return null;
		}
		return new KafkaConsumer<>(config,
				keyDeserializer,
				valueDeserializer
		);
	}

	@Override
	public String getKafkaGroupIdentifier() {
		// Only the first call reaches the DAO.
		return _consumerGroupIdentifierSupplier.get();
	}

	@Override
	public boolean isKafkaEnabled() {
		return _kafkaEnabled;
	}

}
