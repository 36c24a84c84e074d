/*
 * Runs one background Kafka poll loop per instance and gives subclasses a transactional hook for
 * each batch. start creates the consumer and hands pollConsumer to a RepeatingThread. Each pass
 * re-subscribes or reassigns, commits when idle, and polls. It then runs process and offset
 * storage in one transaction before committing to Kafka and running the after-commit callback.
 * Failures unsubscribe and sleep with a doubling backoff, and the end offsets seen at the first
 * poll decide when the topic counts as caught up, which getError reports alongside poll age and
 * error counts.
 */
package de.braretix.permission.kafka;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.braretix.kafka.client.RepeatingThread;
import de.braretix.permission.MonitoredService;
import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.persistence.AfterCommitCallback;
import de.braretix.permission.persistence.TransactionSupport;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public abstract class AbstractKafkaConsumer<K, V> implements MonitoredService {

    protected static final JsonMapper OBJECT_MAPPER = new JsonMapper();

    /**
     * Upper bound on how long each poll blocks without records, so a quiet topic still lets the
     * loop reach the idle commit.
     */
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

    /**
     * If no commit happened for this long, pollConsumer commits before polling even when no new
     * records arrive.
     */
    private static final org.joda.time.Duration IDLE_COMMIT_INTERVAL = org.joda.time.Duration.standardMinutes(1);

    private static final long MAX_WAIT_ON_ERROR_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final long WAIT_ON_ERROR_MILLIS_STEP = TimeUnit.SECONDS.toMillis(1);

    private final Supplier<Consumer<K, V>> _consumerSupplier;

    private Consumer<K, V> _consumer;

    /**
     * Consecutive failure counts that feed sleepTime; each is reset to zero only by the next
     * success of its own kind.
     */
    private final AtomicInteger _pollErrorCount = new AtomicInteger(0);

    private final AtomicInteger _processErrorCount = new AtomicInteger(0);

    /**
     * Wall-clock millis of the last successful poll; 0 means none yet, which getError reports
     * separately.
     */
    @SuppressWarnings("NonAtomicOperationOnVolatileField")
    private volatile long _lastPoll = 0;

    /**
     * End offsets per partition captured after the first successful poll, empty until then; they
     * are the target that checkInitialOffsetsReached compares current offsets against.
     */
    private final AtomicReference<Map<TopicPartition, Long>> _initialOffsets = new AtomicReference<>(
            ImmutableMap.of());

    /**
     * Set to true once every checked partition has reached its initial offset and never reset, so
     * both checks stop running after that.
     */
    private final AtomicBoolean _initialized = new AtomicBoolean(false);

    /**
     * Starts at construction time, so the first idle commit can come no earlier than one interval
     * after the instance is created.
     */
    private volatile DateTime _lastCommit = DateTime.now();

    private final String _topic;

    private @Nullable RepeatingThread _thread;

    private final String _name;

    private final ConsumerOffsetService _consumerOffsetService;

    private final TransactionSupport _transactionSupport;

    private final KafkaConfigurationProvider _configurationProvider;

    public AbstractKafkaConsumer(final Supplier<Consumer<K, V>> consumerSupplier, final String topic,
            final int threadIdentifier, final ConsumerOffsetService consumerOffsetService,
            final KafkaConfigurationProvider configurationProvider, final TransactionSupport transactionSupport) {
        _topic = topic;
        _consumerSupplier = consumerSupplier;
        _consumerOffsetService = consumerOffsetService;
        _configurationProvider = configurationProvider;
        _transactionSupport = transactionSupport;
        // For topic t and identifier 0 the name is KafkaConsumer-t-0; it names both the thread and
        // the monitored service.
        _name = "KafkaConsumer-" + topic + "-" + threadIdentifier;
    }

    @PostConstruct
    public void start() {
        // With Kafka disabled nothing is created, and getError keeps reporting the consumer as not
        // initialized.
        if (!_configurationProvider.isKafkaEnabled()) {
            return;
        }
        if (_thread != null) {
            throw new IllegalStateException("thread is already started");
        }
        // A supplier returning null means the consumer is not configured; no thread is created
        // then, so destroy has nothing to cancel.
        initConsumer();
        if (_consumer == null) {
            getLog().warn("not starting thread {} because consumer is not configured", _name);
            return; // not configured
        }
        // Registered before the thread starts, so the offset service knows the topic before any
        // pass can mark it initialized.
        _consumerOffsetService.addTopicRequiredToReadAtStartup(_topic);
        getLog().info("starting thread {}", _name);
        // pollConsumer becomes the thread's task, its exceptions go to onException, and the
        // consumer's wakeup is registered as the finish action.
        _thread = new RepeatingThread(_name, this::pollConsumer).onException(this::onException)
                .onFinish(_consumer::wakeup).setPriority(getPriority());
    }

    @VisibleForTesting
    void initConsumer() {
        _consumer = _consumerSupplier.get();
    }

    protected int getPriority() {
        return Thread.currentThread().getPriority();
    }

    /**
     * Group subscription; it resubscribes only when the current subscription differs, so calling
     * it on every pass is cheap.
     */
    protected void subscribe() {
        final ImmutableSet<String> topics = ImmutableSet.of(_topic);
        if (!topics.equals(_consumer.subscription())) {
            _consumer.subscribe(topics);
        }
    }

    protected void seekToBeginning(final ImmutableSet<TopicPartition> partitions) {
        _consumer.seekToBeginning(partitions);
    }

    protected void seekToEnd(final ImmutableSet<TopicPartition> partitions) {
        _consumer.seekToEnd(partitions);
    }

    @SuppressWarnings("unused")
    protected void noSeek(final ImmutableSet<TopicPartition> partitions) {
        // do nothing
    }

    /**
     * Assigns every partition the broker lists for the topic. Only when that set differs from the
     * current assignment does it call onReassignAction with the new set, for example to choose
     * where reading starts; an unchanged set does nothing.
     */
    protected void assign(final java.util.function.Consumer<ImmutableSet<TopicPartition>> onReassignAction) {
        final ImmutableSet<TopicPartition> topicPartitions = _consumer.partitionsFor(_topic)
                .stream()
                .map(partitionInfo -> new TopicPartition(_topic, partitionInfo.partition()))
                .collect(ImmutableSet.toImmutableSet());
        if (!topicPartitions.equals(_consumer.assignment())) {
            _consumer.assign(topicPartitions);
            onReassignAction.accept(topicPartitions);
            getLog().info("Successfully (re-)assigned partitions {}.", topicPartitions);
        }
    }

    /**
     * Interrupts are the shutdown path, so only other throwables are logged.
     */
    protected void onException(final Throwable e) {
        if (!(e instanceof InterruptedException) && !(e instanceof InterruptException)) {
            getLog().error("error during polling:", e);
        }
    }

    @PreDestroy
    public void destroy() {
        if (_thread != null) {
            getLog().info("shutting down thread {}", _name);
            _thread.cancel();
        }
    }

    /**
     * One pass of the loop, in a fixed order: subscribe first so poll has partitions, then the
     * idle commit, then poll. The Kafka commit runs only after the transaction running process and
     * storing offsets has succeeded, so an exception skips both the commit and the callback.
     */
    @VisibleForTesting
    public void pollConsumer() {
        try {
            subscribe();
        } catch (final RuntimeException e) {
            getLog().error("could not subscribe!");
            // A failed subscription counts as a processing error, raising the same backoff and the
            // error count that getError reports.
            handleException(_processErrorCount);
            return;
        }
        // Commits even without new records once a minute has passed since the last commit, which
        // also reruns the initial-offset check.
        if (_lastCommit.plus(IDLE_COMMIT_INTERVAL).isBeforeNow()) {
            getLog().debug("Idle commit for {}", _topic);
            commit();
        }
        final ConsumerRecords<K, V> records = poll();
        // Empty results, including the empty batch returned after a poll failure, skip processing
        // and leave the processing error count unchanged.
        if (records.isEmpty()) {
            return;
        }
        try {
            // process and storeConsumedOffsets share one transaction, so the stored offsets
            // persist only together with the processed data.
            final AfterCommitCallback afterCommitCallback = _transactionSupport
                    .doInTransaction(() -> {
                        process(records);
                        return storeConsumedOffsets(records);
                    });
            commit();
            // The callback from the offset service runs only after the Kafka commit; a null return
            // means there is nothing to run.
            if (afterCommitCallback != null) {
                afterCommitCallback.afterCommit();
            }
            _processErrorCount.set(0);
        } catch (final StopProcessingException e) {
            getLog().error("Could not process events {}", e.getMessage());
            handleException(_processErrorCount);
        } catch (final RuntimeException e) {
            getLog().error("Could not process events", e);
            handleException(_processErrorCount);
        }
    }

    /**
     * Maps each partition in the batch, keyed by TopicPartition.toString(), to the offset of its
     * last record; for example, records at offsets 5 to 9 on one partition store 9.
     */
    private AfterCommitCallback storeConsumedOffsets(final ConsumerRecords<K, V> records) {
        final ImmutableMap<String, Long> consumedOffsets = records.partitions()
                .stream()
                .collect(ImmutableMap.toImmutableMap(
                        TopicPartition::toString,
                        partition -> Iterables.getLast(records.records(partition)).offset()));
        return _consumerOffsetService.storeOffsets(consumedOffsets);
    }

    private ConsumerRecords<K, V> poll() {
        try {
            final ConsumerRecords<K, V> records = _consumer.poll(POLL_TIMEOUT);
            // Captured once, after the first successful poll; if the call yields an empty map, it
            // is tried again on the next poll.
            if (_initialOffsets.get().isEmpty()) {
                final Set<TopicPartition> topicPartitions = _consumer.partitionsFor(_topic)
                        .stream()
                        .map(partitionInfo -> new TopicPartition(_topic, partitionInfo.partition()))
                        .collect(Collectors.toSet());

                // End offsets are the offset after each partition's last record at this moment, so
                // they mark how far the consumer must read to be caught up.
                _initialOffsets.set(_consumer.endOffsets(topicPartitions));
                getLog().info("initialOffsets for {} - {}", _topic, _initialOffsets.get().values());
            }
            _lastPoll = System.currentTimeMillis();
            _pollErrorCount.set(0);
            return records;
        } catch (final InterruptException e) {
            unsubscribe();
            throw e;
        } catch (final RuntimeException e) {
            getLog().error("Could not poll kafka", e);
            handleException(_pollErrorCount);
            return ConsumerRecords.empty();
        }
    }

    /**
     * Unsubscribes, then sleeps for the backoff of the incremented count; an interrupt during the
     * sleep restores the interrupt flag instead of throwing.
     */
    private void handleException(final AtomicInteger errorCounter) {
        unsubscribe();
        try {
            Thread.sleep(sleepTime(errorCounter.incrementAndGet()));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void unsubscribe() {
        _consumer.unsubscribe();
    }

    /**
     * Starts at one second and doubles per further consecutive error, capped at five minutes.
     * Count 1 waits 1000 ms, 3 waits 4000 ms and 9 waits 256000 ms; from 10 on, the doubled value
     * 512000 exceeds the cap, so 300000 is returned. Counts of 0 or less also give 1000 ms.
     */
    private static long sleepTime(final int errorCount) {
        long current = WAIT_ON_ERROR_MILLIS_STEP;
        for (int i = 1; i < errorCount; i++) {
            current += current;
            if (current > MAX_WAIT_ON_ERROR_MILLIS) {
                return MAX_WAIT_ON_ERROR_MILLIS;
            }
        }
        return current;
    }

    protected void commit() {
        // The timestamp is set before commitSync, so a failing commit still postpones the next
        // idle commit by a full interval.
        _lastCommit = DateTime.now();
        _consumer.commitSync();
        checkInitialOffsetsReached();
    }

    /**
     * Reads Kafka's committed offsets, so this check only advances after commitSync.
     */
    protected void checkInitialOffsetsReached() {
        if (!_initialized.get()) {
            final Set<TopicPartition> topicPartitions = _consumer.partitionsFor(_topic)
                    .stream()
                    .map(partitionInfo -> new TopicPartition(_topic, partitionInfo.partition()))
                    .collect(Collectors.toSet());

            // A partition with no committed offset yet counts as offset 0.
            final Map<TopicPartition, Long> currentOffsets = _consumer.committed(topicPartitions)
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            e -> e.getValue() == null ? 0L : e.getValue().offset()));
            checkInitialOffsetsReached(currentOffsets);
        }
    }

    protected void checkInitialOffsetsReached(final Map<TopicPartition, Long> currentOffsets) {
        // Passes only when every given partition has an initial offset and its current offset is
        // at or past it. With initial 42, current 42 passes and 41 fails, and a partition missing
        // from the initial map fails. An empty map passes, since allMatch is true for no elements.
        if (!_initialized.get()) {
            final boolean initialOffsetsRead = currentOffsets.entrySet()
                    .stream()
                    .allMatch(entry -> {
                        final Long initialOffset = _initialOffsets.get().get(entry.getKey());
                        getLog().info("Current offset for topic {}--{} - {} - initial: {}",
                                entry.getKey().topic(),
                                entry.getKey().partition(),
                                entry.getValue(),
                                initialOffset);
                        return initialOffset != null && entry.getValue() >= initialOffset;
                    });
            getLog().info("{} initialized: {}", _topic, initialOffsetsRead);
            _initialized.set(initialOffsetsRead);
            // markTopicAsInitialized runs at most once, because _initialized then stays true and
            // guards both checks.
            if (initialOffsetsRead) {
                _consumerOffsetService.markTopicAsInitialized(_topic);
            }
        }
    }

    /**
     * Thrown by process for failures that are logged by message without a stack trace;
     * pollConsumer backs off as for any other runtime failure.
     */
    public static class StopProcessingException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public StopProcessingException(final String msg, final Throwable e) {
            super(msg, e);
        }
    }

    protected abstract void process(ConsumerRecords<K, V> records) throws StopProcessingException;

    protected abstract Logger getLog();

    /**
     * Unparseable text is logged and yields null, so callers treat it as missing data instead of
     * failing.
     */
    protected @Nullable JsonNode parseJson(final String jsonString) {
        try {
            return OBJECT_MAPPER.readTree(jsonString);
        } catch (final JacksonException e) {
            getLog().error("Could not parse JSON: {}", jsonString, e);
            return null;
        }
    }

    /**
     * A null key selects the node itself; a missing field gives null.
     */
    protected static @Nullable JsonNode getNode(final @Nullable JsonNode json, final @Nullable String key) {
        if (json == null) {
            return null;
        }
        return key != null ? json.get(key) : json;
    }

    /**
     * A missing node gives the default; a present node uses Jackson's own boolean conversion, with
     * the default as fallback.
     */
    @SuppressWarnings("BooleanParameter")
    protected static boolean parseBoolean(final @Nullable JsonNode json, final @Nullable String key,
            final boolean defaultValue) {
        final JsonNode node = getNode(json, key);
        return node != null ? node.asBoolean(defaultValue) : defaultValue;
    }

    protected static Optional<String> parseString(final @Nullable JsonNode json, final @Nullable String key) {
        final JsonNode node = getNode(json, key);
        return node != null ? Optional.ofNullable(node.asString()) : Optional.empty();
    }

    /**
     * Lets a field hold either one value or an array. An array is iterated as is, any other node
     * becomes a one-element list, and a missing node gives an empty list.
     */
    static Iterable<JsonNode> parseArrayLike(final @Nullable JsonNode json, final @Nullable String key) {
        final JsonNode node = getNode(json, key);
        if (node == null) {
            return ImmutableList.of();
        } else if (node.isArray()) {
            return node;
        } else {
            return ImmutableList.of(node);
        }

    }

    @Override
    public String getName() {
        return _name;
    }

    /**
     * Checks run in this order and the first failing one is reported: not initialized, never
     * polled, last poll over two minutes ago, then more than one consecutive processing error. A
     * single processing error is not reported.
     */
    @Override
    public Optional<String> getError() {
        if (!_initialized.get()) {
            return Optional.of("not completely initialized yet");
        }
        if (_lastPoll == 0) {
            return Optional.of("no successful polling");
        }
        final long sinceLastSuccessfulPoll = System.currentTimeMillis() - _lastPoll;
        if (sinceLastSuccessfulPoll > TimeUnit.MINUTES.toMillis(2)) {
            final long seconds = TimeUnit.MILLISECONDS.toSeconds(sinceLastSuccessfulPoll);
            return Optional.of("last successful poll was " + seconds + "s ago");
        }
        final int processErrorCount = _processErrorCount.get();
        if (processErrorCount > 1) {
            return Optional.of("process errors: " + processErrorCount);
        }
        return Optional.empty();
    }
}
