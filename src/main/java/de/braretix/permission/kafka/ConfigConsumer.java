/*
 * Reads the config topic from the start through manually assigned partitions and turns each keyed
 * record into the full permission config of one item type. Kafka offsets are never committed and
 * errors keep the assignment; each new assignment seeks to the beginning, and the latest record
 * per key replaces the stored config. Readiness is judged from the offsets consumed in each batch
 * instead of committed offsets. Each JSON field name is a path parsed by PathParser, and each
 * field value is parsed into a replacement.
 */
package de.braretix.permission.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.business.config.ConfigService;
import de.braretix.permission.business.config.model.ConfigForItemType;
import de.braretix.permission.business.config.model.PermissionPath;
import de.braretix.permission.business.config.model.Replacement;
import de.braretix.permission.business.item.model.ItemType;
import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.persistence.TransactionSupport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

@Component
public class ConfigConsumer extends AbstractKafkaConsumer<String, String> {

    @VisibleForTesting
    public static final String TOPIC = "just.permission.config";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigConsumer.class);

    private final ConfigService _configService;

    @Autowired
    public ConfigConsumer(final KafkaConfigurationProvider configurationProvider,
            final ConfigService configService, final ConsumerOffsetService consumerOffsetService,
            final TransactionSupport transactionSupport) {
        this(() -> configurationProvider.manualAssignmentStringConsumer(),
                configService,
                consumerOffsetService,
                configurationProvider,
                transactionSupport);
    }

    @VisibleForTesting
    ConfigConsumer(final Supplier<Consumer<String, String>> consumerSupplier, final ConfigService configService,
            final ConsumerOffsetService consumerOffsetService, final KafkaConfigurationProvider configurationProvider,
            final TransactionSupport transactionSupport) {
        super(consumerSupplier,
                TOPIC,
                0,
                consumerOffsetService,
                configurationProvider,
                transactionSupport);
        _configService = configService;
    }

    /**
     * Keeping the assignment on errors means that after a backoff the consumer resumes from its
     * current position, without a new assignment or seek.
     */
    @Override
    protected void unsubscribe() {
        // partitions stay assigned, nothing to do
    }

    @Override
    protected void subscribe() {
        assign(this::seekToBeginning);
    }

    /**
     * With nothing committed, the base class's idle commit and its committed-offset readiness
     * check do nothing here; process calls the map-based check directly.
     */
    @Override
    protected void commit() {
        // nothing to do, offsets are not committed
    }

    @Override
    protected Logger getLog() {
        return LOG;
    }

    @Override
    @SuppressWarnings("UnstableApiUsage")
    protected void process(final ConsumerRecords<String, String> records) {
        // Stores each record's offset plus one, the next offset to read, so it compares directly
        // with end offsets: a last record at 41 gives 42, matching an end offset of 42.
        final Map<TopicPartition, Long> offsetsConsumed = new HashMap<>();

        // Later records for the same key overwrite earlier ones, so only the last value per key in
        // the batch is applied; blank keys are skipped, but their offsets still count.
        final Map<String, String> recordsWithoutDuplicates = new HashMap<>();

        records.forEach(record -> {
            final String key = StringUtils.trimToNull(record.key());
            if (key != null) {
                recordsWithoutDuplicates.put(key, record.value());
            }
            offsetsConsumed.put(new TopicPartition(record.topic(), record.partition()), record.offset() + 1);
        });

        // Each item type is replaced once, in hash-map order, not record order.
        recordsWithoutDuplicates.forEach(this::processRecord);
        checkInitialOffsetsReached(offsetsConsumed);
    }

    /**
     * Always replaces the whole config for the item type: a null or blank value, unparseable JSON,
     * or JSON without usable paths stores an empty config.
     */
    private void processRecord(final String key, final @Nullable String value) {

        final ItemType itemType = ItemType.get(key);
        final ConfigForItemType.Builder replacements = ConfigForItemType.builder();
        final String trimmedValue = StringUtils.trimToNull(value);
        // Insertion order keeps the JSON field order when replacements are added.
        final Map<String, JsonNode> orderedNonnullJsonFields = new LinkedHashMap<>();

        if (trimmedValue != null) {

            final JsonNode jsonNode = parseJson(trimmedValue);

            // null for unparseable JSON
            if (jsonNode != null) {
                jsonNode.properties()
                        .forEach(field -> orderedNonnullJsonFields.put(field.getKey(), field.getValue()));
            }
        }

        orderedNonnullJsonFields.forEach((pathString, expr) -> {
            final Replacement replacementExpression = ConsumerUtils.parseReplacement(expr);
            final PermissionPath permissionPath = PathParser.parse(pathString);
            // Paths without any non-blank segment are dropped.
            if (!permissionPath.isEmpty()) {
                replacements.add(permissionPath, replacementExpression);
            }
        });

        _configService.replaceConfig(itemType, replacements.build());
        LOG.debug("Successfully replaced config for item type '{}'", itemType);
    }

    /**
     * Parses slash-separated segments, each optionally followed by comma-separated parameters in
     * brackets. "item[ a , b ]/child" gives item with {a, b}, then child with none. Text is
     * trimmed, empty segments are dropped and repeated parameters collapse in the set.
     */
    static final class PathParser {

        /**
         * Lies outside the char range, so it cannot clash with a real character.
         */
        private static final int EOF = -1;

        final PermissionPath.Builder _result = PermissionPath.builder();

        private final String _path;

        private int _currentPos = 0;

        private StringBuilder _currentWord = new StringBuilder();

        private StringBuilder _currentParam = new StringBuilder();

        private ImmutableSet.Builder<String> _currentParams = ImmutableSet.builder();

        private PathParser(final String path) {
            _path = path;
        }

        int nextChar() {
            if (_currentPos >= _path.length()) {
                return EOF;
            }

            return _path.charAt(_currentPos++);
        }

        /**
         * Reads up to the closing bracket or the end of input; without a ']', the rest of the path
         * becomes parameters.
         */
        private void parseParams() {
            all:
            while (true) {
                final int ch = nextChar();
                switch (ch) {
                    case EOF, ']' -> {
                        addParam();
                        break all;
                    }
                    case ',' -> addParam();
                    default -> _currentParam.append((char) ch);
                }
            }
        }

        private void addParam() {
            final String param = StringUtils.trimToNull(_currentParam.toString());
            if (param != null) {
                _currentParams.add(param);
            }
            _currentParam = new StringBuilder();
        }

        private PermissionPath parseWords() {
            all:
            while (true) {

                final int ch = nextChar();
                switch (ch) {
                    case EOF -> {
                        addWord();
                        break all;
                    }
                    // Parameters attach to the text before the bracket, and characters after ']'
                    // start the next segment: "a[x]b" gives a with {x} and b with none.
                    case '[' -> {
                        parseParams();
                        addWord();
                    }
                    case '/' -> addWord();
                    default -> _currentWord.append((char) ch);
                }
            }

            return _result.build();
        }

        /**
         * A blank word is skipped and its collected parameters are discarded, as in "[x]/a".
         */
        private void addWord() {
            final String word = StringUtils.trimToNull(_currentWord.toString());
            if (word != null) {
                _result.add(word, _currentParams.build());
            }
            resetWord();
        }

        private void resetWord() {
            _currentParams = ImmutableSet.builder();
            _currentWord = new StringBuilder();
        }

        @VisibleForTesting
        @SuppressWarnings("UnstableApiUsage")
        static PermissionPath parse(final String path) {
            return new PathParser(path).parseWords();
        }
    }
}
