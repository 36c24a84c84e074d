/*
 * Turns batches from the single-role assignment topic into role replacement entries and hands each
 * batch to RoleService.storeRoleReplacements. Each record key holds a source role and a target
 * role separated by a semicolon, and the value marks the pair true only when it is exactly "t".
 * Malformed records are logged and skipped so the rest of the batch is still stored.
 */
package de.braretix.permission.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.persistence.TransactionSupport;

import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SingleRoleConsumer extends AbstractKafkaConsumer<String, String> {

	@VisibleForTesting
	public static final String TOPIC = "just.permission.singleRoleAssignment";
	private static final Logger LOG = LoggerFactory.getLogger(SingleRoleConsumer.class);
	private final RoleService _roleService;

	@Autowired
	public SingleRoleConsumer(
			final KafkaConfigurationProvider configurationProvider,
			final RoleService roleService,
			final ConsumerOffsetService consumerOffsetService,
			final TransactionSupport transactionSupport) {
		// The consumer is created lazily through the supplier. The group id has the node's
		// persisted group identifier appended, so instances with different identifiers each read
		// the whole topic in their own consumer group.
		this(() -> configurationProvider.stringConsumer(
					"just.permission.SingleRoleConsumer-" + configurationProvider.getKafkaGroupIdentifier()),
				roleService,
				consumerOffsetService,
				configurationProvider,
				transactionSupport);
	}

	@VisibleForTesting
	SingleRoleConsumer(
			final Supplier<Consumer<String, String>> consumerSupplier,
			final RoleService roleService,
			final ConsumerOffsetService consumerOffsetService,
			final KafkaConfigurationProvider configurationProvider,
			final TransactionSupport transactionSupport) {
		super(consumerSupplier, TOPIC, 0, consumerOffsetService, configurationProvider, transactionSupport);
		_roleService = roleService;
	}

	@Override
	protected Logger getLog() {
		return LOG;
	}

	@Override
	protected void process(final ConsumerRecords<String, String> records) {
		// Keyed by source role, then target role. A later record for the same pair in one batch
		// overwrites the earlier value, e.g. A;B=t followed by A;B=f leaves false.
		Table<DirectlyResolvableRole, Role, Boolean> consumed = HashBasedTable.create();

		records.forEach((ConsumerRecord<String, String> record) -> consumeRecord(consumed, record));

		// Called once per batch, even when every record was skipped and the table is empty.
		_roleService.storeRoleReplacements(consumed);
	}

	private void consumeRecord(
			final Table<DirectlyResolvableRole, Role, Boolean> consumed,
			final ConsumerRecord<String, String> record) {
		try {
			String key = record.key();
			// Only the first semicolon splits the key: for "A;B;C" the source is "A" and the
			// target text is "B;C". A null key makes indexOf throw, and the catch below absorbs
			// it.
			int semicolon = key.indexOf(';');
			if (semicolon < 0) {
				LOG.warn("record key does not contain a semicolon: {}", record);
				return;
			}
			Role from = Role.valueOf(key.substring(0, semicolon));

			// Sources that are not DirectlyResolvableRole instances are dropped, since the table's
			// row type requires one.
			if (!(from instanceof DirectlyResolvableRole fromRole)) {
				LOG.warn("first part of record key is not a resolvable role: {}", record);
				return;
			}

			Role to = Role.valueOf(key.substring(semicolon + 1));

			consumed.put(fromRole, to, parseValue(record.value()));
		} catch (RuntimeException e) {
			LOG.warn("runtime exception during parsing record: {}", record);
		}
	}

	private Boolean parseValue(final String value) {
		// Anything but exactly "t" yields false, including null, "true" and "T".
		return "t".equals(value);
	}

}
