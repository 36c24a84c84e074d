/*
 * Consumes the role-assignment topic, where each record's key names a role and its value lists
 * that role's replacements. Each polled batch is collected into a map from role to Replacement.
 * The whole map then goes in one call to RoleService.replaceRoleReplacements, which replaces every
 * stored replacement of each role in the map. Records that cannot be parsed are logged and
 * skipped, and allOf guards are stripped before storing.
 */
package de.braretix.permission.kafka;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.business.role.RoleService;
import de.braretix.permission.business.role.model.DirectlyResolvableRole;
import de.braretix.permission.business.role.model.Role;
import de.braretix.permission.persistence.TransactionSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

@Component
public class MultiRoleConsumer extends AbstractKafkaConsumer<String, String> {

    @VisibleForTesting
    public static final String               TOPIC = "just.permission.multiRoleAssignment";

    private static final Logger              LOG   = LoggerFactory.getLogger(MultiRoleConsumer.class);

    private final RoleService                _roleService;

    @Autowired
    public MultiRoleConsumer(
            final KafkaConfigurationProvider configurationProvider,
            final RoleService roleService,
            final ConsumerOffsetService consumerOffsetService,
            final TransactionSupport transactionSupport) {
        // The consumer's group id comes from the configured group identifier. The package-private
        // constructor lets tests supply their own consumer instead.
        this(() -> configurationProvider.stringConsumer(
                "just.permission.MultiRoleConsumer-" + configurationProvider.getKafkaGroupIdentifier()),
                roleService,
                consumerOffsetService,
                configurationProvider,
                transactionSupport);
    }

    @VisibleForTesting
    MultiRoleConsumer(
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
        // HashMap.put makes the last record for a role in the batch win. For example, if role R
        // first gets a list with A and then a blank value, R ends with Replacement.EMPTY and its
        // rows are cleared.
        final Map<DirectlyResolvableRole, Replacement> consumed = new HashMap<>();
        records.forEach(record -> consumeRecord(consumed::put, record));
        // This is called even when every record was skipped, with an empty map.
        _roleService.replaceRoleReplacements(consumed);
    }

    private void consumeRecord(
            final BiConsumer<DirectlyResolvableRole, Replacement> consumer,
            final ConsumerRecord<String, String> record) {
        // Catching RuntimeException here keeps one malformed record, such as a key Role.valueOf
        // cannot read, from aborting the rest of the batch.
        try {
            final Role from = Role.valueOf(record.key());
            // Keys naming roles that are not directly resolvable cannot take replacements and are
            // skipped.
            if (!(from instanceof DirectlyResolvableRole role)) {
                LOG.warn("record key is not a resolvable role, ignoring record: {}", record);
                return;
            }
            final String value = record.value();
            if (StringUtils.isBlank(value)) {
                // blank values and tombstones clear all replacements of the role
                consumer.accept(role, Replacement.EMPTY);
            } else {
                final JsonNode json = parseJson(value);
                // A null from parseJson marks an unparsable value. The record is ignored rather
                // than clearing the role's existing replacements.
                if (json != null) {
                    consumer.accept(role, withoutGuards(role, ConsumerUtils.parseReplacement(json)));
                } else {
                    LOG.warn("record value is not parsable, ignoring record: {}", value);
                }
            }
        } catch (final RuntimeException e) {
            LOG.warn(
                    "runtime exception during parsing record: {}", record);
        }
    }

    /**
     * Only the anyOf set is kept when guards are present. For example, anyOf {A} with allOf {G} is
     * stored as anyOf {A}, and a warning is logged.
     */
    private static Replacement withoutGuards(
            final DirectlyResolvableRole role, final Replacement replacement) {
        if (replacement.getAllOf().isEmpty()) {
            return replacement;
        }
        LOG.warn("guards are not supported for role assignments, ignoring {} for role {}", replacement.getAllOf(), role);
        return new Replacement(replacement.getAnyOf());
    }
}
