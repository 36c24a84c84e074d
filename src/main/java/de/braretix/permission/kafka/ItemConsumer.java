/*
 * Consumes the item topic with a group consumer and mirrors each record into the item store. A
 * keyed JSON record stores an item with its parent and parameters, and a null value deletes it. A
 * batch is first folded into pending deletes and upserts, so the last record per id wins; deletes
 * and stores then run inside the base class's transaction. Malformed records are logged and
 * skipped without failing the batch.
 */
package de.braretix.permission.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.business.item.ItemService;
import de.braretix.permission.business.item.model.Item;
import de.braretix.permission.business.item.model.ItemId;
import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.persistence.TransactionSupport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

@Component
public class ItemConsumer extends AbstractKafkaConsumer<String, String> {

    public static final String TOPIC = "just.permission.item";

    private static final Logger LOG = LoggerFactory.getLogger(ItemConsumer.class);

    private final ItemService _itemService;

    @VisibleForTesting
    ItemConsumer(final Supplier<Consumer<String, String>> consumerSupplier, final ItemService itemService,
            final ConsumerOffsetService consumerOffsetService, final KafkaConfigurationProvider configurationProvider,
            final TransactionSupport transactionSupport) {
        super(consumerSupplier,
                TOPIC,
                0,
                consumerOffsetService,
                configurationProvider,
                transactionSupport);
        _itemService = itemService;
    }

    @Autowired
    public ItemConsumer(final KafkaConfigurationProvider configurationProvider,
            final ItemService itemService, final ConsumerOffsetService consumerOffsetService,
            final TransactionSupport transactionSupport) {
        // The group id joins a fixed prefix with the configured group identifier, so instances
        // with different identifiers read the topic independently.
        this(() -> configurationProvider.stringConsumer(
                "just.permission.ItemConsumer-" + configurationProvider.getKafkaGroupIdentifier()),
                itemService,
                consumerOffsetService,
                configurationProvider,
                transactionSupport);
    }

    @Override
    protected Logger getLog() {
        return LOG;
    }

    @Override
    protected void process(final ConsumerRecords<String, String> records) throws StopProcessingException {

        final HashSet<ItemId> deletes = new HashSet<>();

        final HashMap<ItemId, Item> items = new HashMap<>();

        records.forEach(record -> consumeRecord(record, deletes, items));

        // Deletes run before stores; an id is never in both collections, so the order does not
        // change which ids end up deleted.
        _itemService.deleteItems(deletes);

        _itemService.storeItems(ImmutableList.copyOf(items.values()));
    }

    private void consumeRecord(final ConsumerRecord<String, String> record,
            final HashSet<ItemId> deletes,
            final HashMap<ItemId, Item> items) {
        try {
            final String key = record.key();
            if (key == null) {
                return;
            }

            // Any runtime failure from here on, such as while parsing the id, is caught below and
            // skips only this record.
            final ItemId itemId = ItemId.valueOf(key);
            final String value = record.value();
            if (value == null) {
                // tombstone: the item is deleted
                deletes.add(itemId);
                items.remove(itemId);
                return;
            }

            final JsonNode json = parseJson(value);
            if (json == null) {
                return;
            }

            // A missing parent field gives a null parent.
            final ItemId parentId = parseString(json, "parent").map(ItemId::valueOf).orElse(null);

            final ImmutableSet.Builder<String> itemParams = ImmutableSet.builder();
            // Each element of params is read as text into a set, so duplicates collapse; a missing
            // field leaves the item without parameters.
            final JsonNode paramsNode = json.get("params");
            if (paramsNode != null) {
                paramsNode.forEach(param -> itemParams.add(param.asString()));
            }

            items.put(itemId, new Item(itemId, parentId, itemParams.build()));
            // An upsert that follows a tombstone for the same id within the batch cancels the
            // pending delete.
            deletes.remove(itemId);
        } catch (final RuntimeException e) {
            LOG.warn("runtime exception during parsing record: {}", record);
        }
    }
}
