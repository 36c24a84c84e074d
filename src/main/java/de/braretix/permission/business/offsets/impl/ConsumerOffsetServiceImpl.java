/*
 * Lets callers block until given topic-partition offsets have been stored, and tracks which
 * startup topics are still unread. storeOffsets writes through the DAO at once, but waiters on the
 * affected keys wake only when the returned callback runs. isConsumed re-reads the stored offsets
 * under one shared lock and waits on a per-key condition until every requested offset is reached
 * or the timeout passes. Startup topics are registered, then marked initialized one at a time;
 * when none remain, the initial-load flag is set and stays true.
 */
package de.braretix.permission.business.offsets.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.permission.business.offsets.ConsumerOffsetService;
import de.braretix.permission.persistence.AfterCommitCallback;
import de.braretix.permission.persistence.ConsumerOffsetDAO;

import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConsumerOffsetServiceImpl implements ConsumerOffsetService
{
	private final ReentrantLock _consumerOffsetLock = new ReentrantLock();

	/**
	 * One Condition per topic-partition key, all bound to the single lock; entries are created
	 * lazily and never removed.
	 */
	private final ConcurrentMap<String, Condition> _consumerOffsetsLoaded = new ConcurrentHashMap<>();

	private final AtomicBoolean _initialOffsetsLoaded = new AtomicBoolean(false);

	/**
	 * Each update publishes a new set instead of mutating the current one, so readers never see a
	 * set mid-change.
	 */
	private final AtomicReference<Set<String>> _uninitializedTopics = new AtomicReference<>(Set.of());

	private final ConsumerOffsetDAO _consumerOffsetDAO;
	private final Clock _clock;

	@Autowired
	public ConsumerOffsetServiceImpl(final ConsumerOffsetDAO consumerOffsetDAO, final Clock clock)
	{
		_consumerOffsetDAO = consumerOffsetDAO;
		_clock = clock;
	}

	@Override
	public boolean isConsumed(final Map<String, Long> offsets, final long timeoutMs)
	{
		// An empty request is answered without touching the DAO.
		if (offsets.isEmpty())
		{
			return true;
		}

		// A fixed deadline lets repeated waits share one timeout budget; for example, with 500 ms
		// and 200 ms already spent, the next wait is at most 300 ms.
		final var deadline = _clock.instant().plusMillis(timeoutMs);

		_consumerOffsetLock.lock();
		try
		{
			var waiting = ImmutableMap.copyOf(offsets);
			while (true)
			{
				final var storedOffsets = _consumerOffsetDAO.getOffsets(waiting.keySet());
				// Keeps only entries whose stored offset is missing or smaller: requesting 10 with
				// 10 stored counts as consumed, but 9 stored keeps it waiting.
				waiting = waiting.entrySet()
					.stream()
					.filter(entry -> {
						final var storedOffset = storedOffsets.get(entry.getKey());
						return storedOffset == null || storedOffset < entry.getValue();
					})
					.collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
				if (waiting.isEmpty())
				{
					// all requested offsets have been stored
					return true;
				}

				// Only one remaining key's condition is awaited; after any wake-up all remaining
				// keys are re-read on the next loop pass.
				final var anyTopicPartition = waiting.keySet().iterator().next();
				final var remainingMillis = _clock.instant().until(deadline, ChronoUnit.MILLIS);
				// await returns false when its time runs out, which is reported as not consumed.
				if (remainingMillis <= 0L
					|| !getWaitCondition(anyTopicPartition).await(remainingMillis, TimeUnit.MILLISECONDS))
				{
					return false;
				}
			}
		}
		catch (final InterruptedException e)
		{
			// Restores the interrupt flag that await cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			return false;
		}
		finally
		{
			_consumerOffsetLock.unlock();
		}
	}

	@Override
	public AfterCommitCallback storeOffsets(final Map<String, Long> consumedOffsets)
	{
		_consumerOffsetDAO.storeOffsets(consumedOffsets);

		// The callback captures the keys, and waiters are signalled only when it runs, not when
		// the DAO write returns.
		return () -> notifyOffsetsUpdated(consumedOffsets.keySet());
	}

	@Override
	public void addTopicRequiredToReadAtStartup(final String topic)
	{
		_uninitializedTopics.updateAndGet(current -> {
			// A copy is modified, so a concurrent retry in updateAndGet starts from an unchanged
			// set.
			final Set<String> updated = new HashSet<>(current);
			updated.add(topic);
			return updated;
		});
	}

	@Override
	public void markTopicAsInitialized(final String topic)
	{
		// Marking a topic that was never registered leaves the set unchanged.
		_uninitializedTopics.updateAndGet(oldValue -> oldValue.stream()
			.filter(Predicate.not(topic::equals))
			.collect(Collectors.toSet()));
		// With no topics registered, the first call sets the flag; the flag is never reset, so
		// topics added later do not clear it.
		if (_uninitializedTopics.get().isEmpty())
		{
			_initialOffsetsLoaded.set(true);
		}
	}

	@Override
	public boolean initialOffsetsConsumed()
	{
		return _initialOffsetsLoaded.get();
	}

	private void notifyOffsetsUpdated(final Set<String> updatedTopicPartitions)
	{
		try
		{
			// signalAll needs the lock that owns the conditions, otherwise it throws
			// IllegalMonitorStateException.
			_consumerOffsetLock.lock();
			updatedTopicPartitions.forEach(topicPartition -> getWaitCondition(topicPartition).signalAll());
		}
		finally
		{
			_consumerOffsetLock.unlock();
		}
	}

	private Condition getWaitCondition(final String topicPartition)
	{
		// computeIfAbsent makes waiters and notifiers for a key share one Condition object.
		return _consumerOffsetsLoaded.computeIfAbsent(topicPartition, tp -> _consumerOffsetLock.newCondition());
	}
}
