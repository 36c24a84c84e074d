/*
 * Registers one string producer bean, and only when the kafka.enabled property is set and not
 * "false". The bean is null when the provider has no producer settings. On shutdown Spring calls
 * close, which here waits at most one minute for pending sends.
 */
package de.braretix.permission.kafka.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.permission.kafka.KafkaConfigurationProvider;

import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Kafka Producer Configuration.
 *  - KAFKA_STRING_PRODUCER, a producer with string keys and values
 */
@Configuration
@ConditionalOnProperty("kafka.enabled")
public class KafkaProducerConfiguration {

	@VisibleForTesting
	public static final String KAFKA_STRING_PRODUCER = "KAFKA_STRING_PRODUCER";

	@Bean(name = KAFKA_STRING_PRODUCER, destroyMethod = "close")
	@Nullable
	public KafkaProducer<String, String> createStringProducer(
			final KafkaConfigurationProvider kafkaConfigurationProvider) {
		// Null when no bootstrap servers are configured.
		Properties props = kafkaConfigurationProvider.producerConfig();
		return props != null ? new ClosingKafkaProducer(props) : null;
	}

	/**
	 * KafkaProducer, that defines strings for key and value serializers and closes with only 60 seconds timeout.
	 */
	private static class ClosingKafkaProducer extends KafkaProducer<String, String> {

		ClosingKafkaProducer(final Properties props) {
			super(props, new StringSerializer(), new StringSerializer());
		}

		@Override
		public void close() {
			// Calling close() without arguments would use the client's default timeout. This
			// override limits shutdown to one minute.
			super.close(Duration.ofMinutes(1));
		}
	}
}
