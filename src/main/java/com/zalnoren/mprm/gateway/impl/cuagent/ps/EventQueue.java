package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Debug;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This is an event queue which can persist the stored objects in database using the <code>DB</code> interface.
 * <h3>Method synchronization</h3>
 * Each operation on this class must be done from a synchronized context according to the following rules:
 * <ol>
 * <li> An <code>addEvent()</code> operation or <code>flushEventsIntoDB</code> calls must be synchronized. </li>
 * <li> An <code>invalidateLastMatchingEvent()</code> and <code>peek</code>-<code>unpeek</code> operation must be
 * synchronized. This also applies to iterating the queue. </li>
 * </ol>
 */
public abstract class EventQueue implements Storage
{

	
	public static final String CAT = "CUAGENT.EVENT_QUEUE";

	/**
	 * Path to event queue in database.
	 */
	private static final String EVENT_QUEUE = "eventQ";

	private static final String EVENT_SEARCH_KEY = "searchKey";
	private static final String EVENT_DATA = "data";
	private static final String EVENT_TIMESTAMP = "timestamp";


	/**
	 * Path to event queue size in database.
	 */
	private static final String[] EVENT_QUEUE_SIZE = { EVENT_QUEUE, "size" };

	/**
	 * Path to event queue position in database.
	 */
	private static final String[] EVENT_QUEUE_POS = { EVENT_QUEUE, "pos" };

	/**
	 * Initial size of the event queue in database.
	 */
	private static final int MIN_QSIZE = Integer
	.getInteger("mprm.ccu.minQueueSize", 256).intValue();

	/**
	 * Maximum size of event queue in database.
	 */
	private static final int MAX_QSIZE = Integer
	.getInteger("mprm.ccu.maxQueueSize", 10*1024).intValue();

	/**
	 * When <code>true</code> this property would disable queue optimization, i.e. free reusable area at the be
	 * beginning of the queue. This may lead to failures when there are no so many free queue places (and to much event
	 * are queued).
	 */
	private static final boolean NO_0_BOUND = Boolean.getBoolean("mprm.ccu.no0Bound");

	private static final double EXPAND_FACTOR = Double
	.valueOf(System.getProperty(
					"mprm.ccu.expandFactor", "1.5"))
	.doubleValue();

	/**
	 * When the queue starts at <code>qStart</code> and the number of elements in it becomes greater than
	 * <code>qEnd * EXPAND_THRESHOLD</code> the queue will be expanded.
	 */
	private static final double EXPAND_THRESHOLD = Double.valueOf(
			System.getProperty("mprm.ccu.expandThreshold", "0.65"))
	.doubleValue();

	private static final double SHRINK_FACTOR = Double.valueOf(
			System.getProperty(
					"mprm.ccu.srinkFactor", "1.5"))
	.doubleValue();

	private static final double SHRINK_THRESHOLD = Double.valueOf(
			System.getProperty("mprm.ccu.shrinkThreshold", "0.5"))
	.doubleValue();

	private static final long SHRINK_TIMEOUT = Long.valueOf(
			System.getProperty(
					"mprm.ccu.shrinkTimeoutMS", "3600000"), 10).longValue();
	/**
	 * Name of temporary directory for constructing queue after expanding.
	 */
	private static final String EVENT_QUEUE_SWAP = "eventQSwap";

	private static final String EVENT_QUEUE_SWAP_MARKER = "eventQSwapMarker";

	/**
	 * Online only event queue usage.
	 */
	private static final boolean USE_ONLINE_ONLY_EVENT_QUEUE = !Boolean
	.getBoolean("mprm.ccu.dontUseOnlineOnlyEventQueue");

	/**
	 * Start index of the queue area in the db.
	 */
	private int qStart;

	/**
	 * End index (exclusive) of the queue area in the db.
	 */
	private int qEnd;

	/**
	 * Index in the queue of the first event entry (<code>-1</code> when the queue is empty).
	 */
	private int first = -1;

	/**
	 * Index in the queue where the next event entry will be stored.
	 */
	private int next;

	private long lastPeak = 0;

	/**
	 * Reference to debug for this event queue.
	 */
	protected final Debug debug;

	protected abstract DB db() throws IOException;

	public EventQueue(Debug debug)
	{
		this.debug = debug;
	}

	public String toString()
	{
		// db() may throw. The fallback prints "N/A" for the db.
		try
		{
			return "qStart = " + qStart + ", qEnd = " + qEnd + ", first = "
			+ first + ", next = " + next + ", db = " + db()
			+ ", tempEQ: " + tempEventQueue + ", eqOnlineOnly: "
			+ eventQueueOnlineOnly;
		}
		catch (IOException e)
		{
		}
		return "qStart = " + qStart + ", qEnd = " + qEnd + ", first = "
		+ first + ", next = " + next + ", db = N/A, "
		+ "tempEQ: " + tempEventQueue + ", eqOnlineOnly: "
		+ eventQueueOnlineOnly;
	}

	protected abstract Externalizable emptyObject();

	protected abstract void execute(Runnable r, String name);

	/**
	 * Temporary queue for queuing events until they are written in the db.
	 */
	private final List tempEventQueue = new LinkedList();

	/**
	 * Temporary queue for events coming from nodes <code>onlineOnly</code>.
	 */
	private final List eventQueueOnlineOnly = new LinkedList();

	/**
	 * Marks that this object is undergoing data flushing.
	 */
	private boolean active;

	private int skippedEvents;

	private static final boolean DUMP_SKIPPED_EVENTS = Boolean
	.getBoolean("mprm.ccu.dumpSkippedEvents");

	/**
	 * Marks how much elements we already have peeked from the db queue. It is used for removing these objects if such
	 * removal is required.
	 */
	private int lastPeeked;

	/**
	 * Marks how much elements we already have peeked from the <code>eventQueueOnlineOnly</code> This is used for
	 * removing these objects if such removal is required.
	 */
	private int lastPeekedOnlineOnly;

	public synchronized void addEvent(int searchKey, Object eventExtern, boolean onlineOnly)
	throws IOException
	{
		// The limit counts db, temp and online-only events together. A warning is logged once per
		// 100 dropped events.
		if (eventCount() >= MAX_QSIZE)
		{
			// queue is full! simply skip this event
			if (skippedEvents % 100 == 0)
			{
				debug.warn(CAT, " (" + hashCode() + ") Skip events, queue is full (" + eventCount() + ")!");

				if (DUMP_SKIPPED_EVENTS)
				{
					System.out.println("[EVENT QUEUE] (" + hashCode() + ") Skip events, queue is full ("
							+ eventCount() + ")!");
				}
			}
			skippedEvents++;
			// The "-skipped-" sync id is written only once per run of dropped events.
			if (!"-skipped-".equals(getSyncId()))
			{
				setSyncId("-null-", "-skipped-");
			}
			return;
		}

		initDBQueue();

		// Online-only events stay in memory and are never written to the db.
		if (onlineOnly && USE_ONLINE_ONLY_EVENT_QUEUE)
		{
			eventQueueOnlineOnly.add(new DelayedEvent(searchKey, eventExtern));
		}
		else
		{
			tempEventQueue.add(new DelayedEvent(searchKey, eventExtern));
			flushEventsIntoDB(-1);
		}
	}

	/**
	 * Flush events from the temporary event queue into the DB.
	 */
	protected void flushEventsIntoDB(final long wait)
	{
		debug.debug(CAT, " flushEventsIntoDB");
		// No new task starts while a flush is active, except when the queue looks empty or the
		// caller waits for that flush (wait >= 0).
		if (eventCount() == 0 || !active || wait >= 0)
		{
			debug.debug(CAT, "   launch execute");

			execute(new Runnable()
			{
				public void run()
				{
					debug.debug(CAT, "   flushEventsIntoDB -> task started async");

					// One writer at a time, guarded by active. Each entry is written under its own
					// short lock, so adds and peeks can run between writes.
					while (true)
					{
						synchronized (EventQueue.this)
						{
							debug.debug(CAT, "     flushEventsIntoDB: lock got");

							if (tempEventQueue.isEmpty())
							{
								debug.debug(CAT, "     queue is empty, return");
								return;
							}

							if (active)
							{
								// wait < 0 returns at once. wait == 0 blocks until the other flush
								// ends. wait > 0 blocks for at most about wait ms (plus 20 ms
								// slack per wait) and then warns.
								if (wait < 0)
								{
									debug.debug(CAT, "     has active, return");
								}
								else if (wait == 0)
								{
									while (active)
									{
										try
										{
											EventQueue.this.wait();
										}
										catch (InterruptedException e)
										{
											// ignored
										}
									}

									debug.debug(CAT, "     data flushed by other thread, return");
								}
								else
								{
									long start = System.currentTimeMillis();

									while (active)
									{
										long toWait = start + wait - System.currentTimeMillis();
										if (toWait > 0)
										{
											try
											{
												EventQueue.this.wait(toWait + 20);
											}
											catch (InterruptedException e)
											{
												// ignored
											}
										}
										else
										{
											break;
										}
									}

									if (active)
									{
										debug.warn(CAT,
												"     may have failed to flush "
														+ "data into db in reasonable time!");
									}
									else
									{
										debug.debug(CAT, "     data flushed by other thread, return");
									}
								}

								return;
							}

							active = true;
						}

						debug.debug(CAT, "     writing events into db");

						try
						{
							while (true)
							{
								synchronized (EventQueue.this)
								{
									if (tempEventQueue.isEmpty())
									{
										break;
									}

									DelayedEvent delayedEvent = (DelayedEvent) tempEventQueue
									.remove(0);
									addEvent0(delayedEvent.searchKey, delayedEvent.eventExtern,
											delayedEvent.timestamp);
								}
							}
						}
						catch (IOException e)
						{
							debug.error(CAT, e);
						}
						finally
						{
							debug.debug(CAT, "     events written into db");

							// Clearing active and notifying wakes callers blocked above.
							synchronized (EventQueue.this)
							{
								active = false;
								EventQueue.this.notifyAll();
							}
						}
					}
				}
			}, "CU Agent - Event Persist Thread");
		}
		else
		{
			if (debug.isDebugOn(CAT, 4))
			{
				debug.debug(CAT, "Don't start async task: size: " + eventCount() + ", active: " + active);
			}
		}
	}

	/**
	 * Adds an event to the end of the queue. If the queue is full it will be expanded.
	 */
	private synchronized void addEvent0(int searchKey, Object eventExtern,
			long timestamp) throws IOException
	{
		if (debug.isDebugOn(CAT, 4))
		{
			debug.debug(CAT, "     addEvent0: " + searchKey + ", "
					+ eventExtern);
		}

		initDBQueue();
		ensureSpace();

		String[] path = { EVENT_QUEUE, String.valueOf(next), EVENT_SEARCH_KEY
		};
		db().setValue(path, searchKey);
		path[path.length - 1] = EVENT_DATA;
		if (eventExtern != null)
		{
			db().setValue(path, eventExtern, (byte) 20);
		}
		else
		{
			db().setValue(path, null, (byte) 0);
		}
		path[path.length - 1] = EVENT_TIMESTAMP;
		db().setValue(path, timestamp);

		// first is set to qStart, not next. An emptied queue always has next reset to qStart, so
		// the two agree.
		if (first == -1)
		{
			first = qStart;
		}
		next = incrementPos(next);

		// Filling past SHRINK_THRESHOLD of the capacity delays shrinking by SHRINK_TIMEOUT.
		if (!NO_0_BOUND && entryCount() > (int) ((qEnd - qStart) * SHRINK_THRESHOLD))
		{
			lastPeak = System.currentTimeMillis();
		}

		// Pos is written after the entry, so an interrupted add leaves the queue without it.
		setPos();
	}

	/**
	 * Merges the in-memory online-only events into the db and temp stream by timestamp. Each
	 * online-only event is preceded by every stored event that is not newer than it. lastPeeked
	 * and lastPeekedOnlineOnly record what removeLastPeeked must drop.
	 */
	public synchronized List peekEvents(int maxCount) throws IOException
	{
		initDBQueue();

		lastPeeked = 0;
		lastPeekedOnlineOnly = 0;
		List events = new ArrayList();
		int peeked = 0;

		PeekDBEventQueueIterator peekDBEventQueueIterator = new PeekDBEventQueueIterator();

		for (int i = 0; peeked < maxCount
		&& i < eventQueueOnlineOnly.size(); i++)
		{
			DelayedEvent deOnlineOnly = (DelayedEvent) eventQueueOnlineOnly.get(i);
			if (deOnlineOnly.eventExtern != null)
			{
				DelayedEvent de;
				while (peeked < maxCount
						&& (de = peekDBEventQueueIterator.next(
								deOnlineOnly.timestamp)) != null)
				{
					events.add(de.eventExtern);
					peeked++;
				}
				if (peeked < maxCount)
				{
					events.add(deOnlineOnly.eventExtern);
					peeked++;

					lastPeekedOnlineOnly++;
				}
			}
			else
			{
				// An invalidated online-only entry is not returned but is still counted, so
				// removal discards it.
				lastPeekedOnlineOnly++;
			}
		}

		DelayedEvent de;
		while (peeked < maxCount
				&& (de = peekDBEventQueueIterator.next(Long.MAX_VALUE)) != null)
		{
			events.add(de.eventExtern);
			peeked++;
		}

		return events;
	}

	/**
	 * The lastPeeked slots are taken from the db head first. Any remainder comes off the head of
	 * tempEventQueue, in the order peekEvents walked them.
	 */
	public synchronized void removeLastPeeked() throws IOException
	{
		initDBQueue();

		if (lastPeeked != 0)
		{
			int count = lastPeeked;

			if (eventCount() - eventQueueOnlineOnly.size() < count)
			{
				throw new IllegalStateException("No so many (" + count
						+ ") elements to remove: "
						+ (0)
						+ " available in db!");
			}

			int removeFromDB = Math.min(count, sizeInDB());

			if (first != -1)
			{
				if (first < next)
				{
					// Without wrap-around, slot indices only grow, so removed slots are deleted
					// instead of left for reuse.
					if (NO_0_BOUND)
					{
						String[] path = { EVENT_QUEUE, null };
						for (int i = first + removeFromDB; i-- > first;)
						{
							path[path.length - 1] = String.valueOf(i);
							db().delete(path);
						}
					}

					first += removeFromDB;
				}
				else
				{
					// Wrapped case. Example: qStart 0, qEnd 256, first 250, next 10 (16 entries).
					// Removing 8 gives tillEnd 6, so first becomes 8 - 6 + 0 = 2.
					int tillEnd = qEnd - first;
					if (removeFromDB <= tillEnd)
					{
						first += removeFromDB;
						if (first == qEnd)
						{
							first = qStart;
						}
					}
					else
					{
						if (removeFromDB - tillEnd + qStart > next)
						{
							throw new IllegalStateException(
									"No so many ("
											+ removeFromDB
											+ ") elements to remove: "
											+ (tillEnd + next)
											+ " available in db!");
						}

						first = removeFromDB - tillEnd + qStart;
					}
				}
			}

			for (int i = removeFromDB; i < count; i++)
			{
				tempEventQueue.remove(0);
			}

			lastPeeked = 0;

			// An emptied db queue resets to first = -1, next = qStart, so the next add starts at
			// qStart.
			if (first == next)
			{
				first = -1;
				next = qStart;
			}

			setPos();
		}

		if (eventQueueOnlineOnly.size() < lastPeekedOnlineOnly)
		{
			throw new IllegalStateException("No so many ("
					+ lastPeekedOnlineOnly + ") elements to remove: "
					+ eventQueueOnlineOnly.size() + " available in "
					+ "eventQueueOnlineOnly!");
		}
		for (int i = lastPeekedOnlineOnly; i-- > 0;)
		{
			eventQueueOnlineOnly.remove(0);
		}
		lastPeekedOnlineOnly = 0;

		shrikIfPossible();
	}

	public synchronized int eventCount()
	{
		try
		{
			initDBQueue();
		}
		catch (IOException e)
		{
			debug.debug(CAT, "Failed to init queue!", e);
			// Failures are rethrown unchecked because this method declares no IOException.
			throw new IllegalStateException(e.toString());
		}
		return sizeInDB() + tempEventQueue.size()
		+ eventQueueOnlineOnly.size();
	}

	public synchronized void clearOnlineOnlyEvents()
	{
		eventQueueOnlineOnly.clear();
		lastPeekedOnlineOnly = 0;
	}

	private synchronized int sizeInDB()
	{
		if (first == -1)
		{
			return 0;
		}

		if (first < next)
		{
			return next - first;
		}

		// When first == next and first != -1, the ring is full and this returns the whole
		// capacity.
		return qEnd - first + next - qStart;
	}

	public synchronized void removeAllEvents() throws IOException
	{
		// this will remove all stored queue data in db
		db().delete(new String[] { EVENT_QUEUE });

		// eventQ/size and eventQ/pos were deleted with the queue. With qEnd == qStart, the next
		// initDBQueue call creates a fresh queue of MIN_QSIZE slots.
		qStart = 0;
		qEnd = 0;
		first = -1;
		next = 0;
		lastPeak = 0;
		lastPeeked = 0;
		lastPeekedOnlineOnly = 0;

		tempEventQueue.clear();
		eventQueueOnlineOnly.clear();
	}

	/**
	 * Invalidates last added event matching the parameters. It is possible that it was incorrect to add it, but there
	 * was no other chance than to add it with low performance (we have already read data from the device) and to remove
	 * it.
	 */
	public synchronized void invalidateLastMatchingEvent(int searchKey, Object event)
	throws IOException
	{
		initDBQueue();

		InvalidatingDBEventQueueIterator invalidatingDBEventQueueIterator =
			new InvalidatingDBEventQueueIterator();

		// The search goes newest to oldest: for each online-only event, stored events at or after
		// its timestamp first, then the event itself. Only the single most recent match is
		// invalidated.
		for (int i = eventQueueOnlineOnly.size(); i-- > 0;)
		{
			DelayedEvent deOnlineOnly = (DelayedEvent) eventQueueOnlineOnly.get(i);

			DelayedEvent de;
			while ((de = invalidatingDBEventQueueIterator.next(
					deOnlineOnly.timestamp)) != null)
			{
				if (searchKey == de.searchKey && match(de.eventExtern, event))
				{
					invalidatingDBEventQueueIterator.invalidate();
					return;
				}
			}

			// check queueOnlineOnly after current temp queue elements
			if (searchKey == deOnlineOnly.searchKey && deOnlineOnly.eventExtern != null
					&& match(deOnlineOnly.eventExtern, event))
			{
				if (debug.isDebugOn(CAT, 4))
				{
					debug.debug(CAT,
							" > event invalidate (from online only queue): "
							+ ((DelayedEvent) eventQueueOnlineOnly.get(i)).eventExtern);
				}
				((DelayedEvent) eventQueueOnlineOnly.get(i)).eventExtern = null;
				return;
			}
		}

		// here, we check db before eventQueueOnlineOnly
		DelayedEvent de;
		// Whatever is left of the db and temp queues is older than every online-only event.
		do
		{
			de = invalidatingDBEventQueueIterator.next(Long.MIN_VALUE);
			if (de == null)
			{
				break;
			}

			if (searchKey == de.searchKey && match(de.eventExtern, event))
			{
				invalidatingDBEventQueueIterator.invalidate();
				return;
			}
		}
		while (true);
	}

	/**
	 * Checks whether the arguments should be matched and <code>previousEvent</code> must be invalidated.
	 */
	protected boolean match(Object previousEventObject, Object eventObject)
	{
		return match0(previousEventObject, eventObject);
	}

	/**
	 * Decides when two events should match for invalidation.
	 */
	static boolean match0(Object previousEventObject, Object eventObject)
	{
		// Both arguments must be CUEventInfo. Types 1 and 2 are interchangeable and compare CU
		// type only. Types 3 and 4 match any earlier type with the same CU type and id. Types 5
		// and 6 also need an earlier 5 or 6 and the same parent. Type 7 needs an earlier 7 with
		// the same var id. Any other type never matches.
		CUEventInfo previouEvent = (CUEventInfo) previousEventObject;
		CUEventInfo event = (CUEventInfo) eventObject;

		switch (event.getEventType())
		{
		case CUEventInfo.CU_TYPE_APPEARED:
		case CUEventInfo.CU_TYPE_DISAPPEARED:
			return (previouEvent.getEventType() == CUEventInfo.CU_TYPE_APPEARED
					|| previouEvent.getEventType() == CUEventInfo.CU_TYPE_DISAPPEARED)
			&& previouEvent.getCUType().equals(event.getCUType());

		case CUEventInfo.CU_ADDED:
		case CUEventInfo.CU_REMOVED:
			return previouEvent.getCUType().equals(event.getCUType())
			&& previouEvent.getCUId().equals(event.getCUId());

		case CUEventInfo.CU_ATTACHED:
		case CUEventInfo.CU_DETACHED:
			return (previouEvent.getEventType() == CUEventInfo.CU_ATTACHED || previouEvent.getEventType() == CUEventInfo.CU_DETACHED)
			&& previouEvent.getCUType().equals(event.getCUType())
			&& previouEvent.getCUId().equals(event.getCUId())
			&& previouEvent.getParentType().equals(event.getParentType())
			&& previouEvent.getParentId().equals(event.getParentId());

		case CUEventInfo.CU_VAR_CHANGED:
			return previouEvent.getEventType() == CUEventInfo.CU_VAR_CHANGED
			&& previouEvent.getCUType().equals(event.getCUType())
			&& previouEvent.getCUId().equals(event.getCUId())
			&& previouEvent.getVarId().equals(event.getVarId());
		}

		return false;
	}

	private void initDBQueue() throws IOException
	{
		// This runs only while qEnd == qStart: on first use, after removeAllEvents, or after a
		// failed rebuild.
		if (qEnd == qStart)
		{
			// Recovery from an interrupted rebuild. With the marker present, the swap area holds a
			// full copy of the old queue, size and pos included, and replaces eventQ. Without the
			// marker the copy may be partial, so it is discarded.
			if (db().isPresent(new String[] { EVENT_QUEUE_SWAP }))
			{
				if (db().isPresent(new String[] {EVENT_QUEUE_SWAP,
						EVENT_QUEUE_SWAP_MARKER}))
				{
					db().delete(new String[] { EVENT_QUEUE });
					move(new String[] { EVENT_QUEUE_SWAP
					}, new String[] {
							EVENT_QUEUE
					});
				}
				else
				{
					db().delete(new String[] { EVENT_QUEUE_SWAP });
				}
			}
			// The size record packs qStart << 32 | qEnd. For a new queue with qStart 0 and 256
			// slots this is just 256.
			if (db().isPresent(EVENT_QUEUE_SIZE))
			{
				long qStartEnd = db().getLongValue(EVENT_QUEUE_SIZE);
				qStart = (int) (qStartEnd >> 32 & 0xFFFFFFFF);
				qEnd = (int) (qStartEnd & 0xFFFFFFFF);

				getPos();
			}
			else
			{
				qEnd = MIN_QSIZE;
				db().setValue(EVENT_QUEUE_SIZE, ((long) qStart << 32 | qEnd
						& 0xFFFFFFFF));
				setPos();
			}

			// Timestamps must keep rising across restarts. counter is raised to one past the newest
			// restored timestamp: the newer of the last db or temp entry, and the last online-only
			// entry. It is shared by all queues, so it is never lowered.
			synchronized (EventQueue.class)
			{
				counter = Math.max(counter, Math.max(tempEventQueue.isEmpty() ? (sizeInDB() == 0 ? Long.MIN_VALUE
					: db().getLongValue(
							new String[] {
									EVENT_QUEUE,
									String.valueOf(decrementPos(next)),
									EVENT_TIMESTAMP
							}) + 1)
							: ((DelayedEvent) tempEventQueue.get(tempEventQueue.size() - 1)).timestamp + 1,
							eventQueueOnlineOnly.isEmpty() ? Long.MIN_VALUE
									: ((DelayedEvent) eventQueueOnlineOnly.get(eventQueueOnlineOnly.size() - 1)).timestamp + 1));
			}
		}
	}

	/**
	 * Ensures space for inserting another element on the current position. If it is necessary it will redistribute
	 * elements.
	 */
	private void ensureSpace() throws IOException
	{

		if (NO_0_BOUND)
		{
			return;
		}

		// The queue grows when the ring is full (next has caught up with first), or when it starts
		// at qStart and holds more than qEnd * EXPAND_THRESHOLD entries (256 * 0.65 gives 166).
		if (next != first && !(first == qStart && this.entryCount() > qEnd * EXPAND_THRESHOLD))
		{
			return;
		}

		// The entries run contiguously from qStart, so raising qEnd is enough and no data moves.
		if (first == qStart)
		{
			// next has wrapped onto qStart over a full ring, so the new entry goes just past the
			// old end instead.
			if (next == qStart)
			{
				// This should occur only if we are filling the queue!
				next = qEnd;
			}

			qEnd = (int) (qEnd * EXPAND_FACTOR) + qStart;
			db().setValue(EVENT_QUEUE_SIZE,
					((long) qStart << 32 | qEnd & 0xFFFFFFFF));

			return;
		}

		// The capacity of the queue is filled - grow the queue and redistribute
		// elements
		db().delete(new String[] { EVENT_QUEUE_SWAP });
		// Wrapped ring: the whole queue, with its size and pos records, is first moved to the swap
		// area. The marker is written only after the move is complete.
		move(new String[] { EVENT_QUEUE
		}, new String[] {
				EVENT_QUEUE_SWAP
		});
		db().setValue(new String[] { EVENT_QUEUE_SWAP, EVENT_QUEUE_SWAP_MARKER },
				null, (byte) 0);

		int requiredSize = (int) ((qEnd - qStart) * EXPAND_FACTOR);

		int oldQEnd = qEnd;
		// While the rebuild runs, qEnd equals qStart. If it throws, the next initDBQueue call
		// reloads the queue from the db, restoring it from the swap copy.
		qEnd = qStart; // invalidate queue
		int next = qStart;
		// Entries are copied in logical order from first, wrapping at oldQEnd, and compacted from
		// qStart. An entry whose data cannot be read (other than an IOException) is dropped.
		for (int firstIns = first;;)
		{
			try
			{
				Externalizable event = emptyObject(); // CUEventInfo
				String[] swapPath = { EVENT_QUEUE_SWAP, String.valueOf(firstIns), EVENT_DATA };
				db().getValue(swapPath, event);

				String[] path = { EVENT_QUEUE, String.valueOf(next), EVENT_DATA };
				db().setValue(path, event, (byte) 20);

				swapPath[swapPath.length - 1] = EVENT_SEARCH_KEY;
				path[path.length - 1] = EVENT_SEARCH_KEY;
				db().setValue(path, db().getIntValue(swapPath));

				swapPath[swapPath.length - 1] = EVENT_TIMESTAMP;
				path[path.length - 1] = EVENT_TIMESTAMP;
				db().setValue(path, db().getLongValue(swapPath));

				next++;
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Exception ignored)
			{
			}

			if (++firstIns == oldQEnd)
			{
				firstIns = qStart;
			}

			if (firstIns == this.next)
			{
				break;
			}
		}

		// Size and pos are persisted before the swap area is deleted. A crash before the delete
		// then restores the old, consistent copy.
		db().setValue(EVENT_QUEUE_SIZE,
				((long) qStart << 32 | ((requiredSize + qStart) & 0xFFFFFFFF)));

		this.first = qStart;
		this.next = next;

		setPos();

		db().delete(new String[] { EVENT_QUEUE_SWAP });
		// qEnd is set last. Example: 256 slots with EXPAND_FACTOR 1.5 gives requiredSize 384.
		qEnd = requiredSize + qStart;
	}

	/**
	 * Shrinks the queue if it is possible.
	 */
	private void shrikIfPossible() throws IOException
	{
		// Without wrap-around, an empty queue restarts its indices at 0.
		if (NO_0_BOUND)
		{
			if (first == -1)
			{
				// means queue is empty
				next = 0;
				setPos();
			}
			return;
		}

		// Shrinking happens only when the ring is not wrapped and no fill peak has occurred for
		// SHRINK_TIMEOUT (default 3600000 ms, one hour).
		if (System.currentTimeMillis() - lastPeak > SHRINK_TIMEOUT && first < next)
		{
			int newQEnd = qStart + Math.max(MIN_QSIZE, (int) ((qEnd - qStart) / SHRINK_FACTOR));

			// The new end must stay past next, so no stored entry is cut off.
			if (newQEnd < qEnd && newQEnd > next)
			{
				db().setValue(
						EVENT_QUEUE_SIZE,
						(long) qStart << 32 | newQEnd & 0xFFFFFFFF);

				int oldQEnd = qEnd;
				qEnd = newQEnd;

				String[] path = { EVENT_QUEUE, null };
				for (int i = newQEnd; i < oldQEnd; i++)
				{
					path[path.length - 1] = String.valueOf(i);
					db().delete(path);
				}
			}
		}
	}

	/**
	 * Packs first into the high 32 bits and next into the low ones. Example: first = -1, next = 0
	 * is stored as 0xFFFFFFFF00000000, which getPos reads back as -1 and 0.
	 */
	private void setPos() throws IOException
	{
		long pos = next & 0xFFFFFFFF;
		pos |= (long) first << 32;
		db().setValue(EVENT_QUEUE_POS, pos);
	}

	private void getPos() throws IOException
	{
		long pos = db().getLongValue(EVENT_QUEUE_POS);

		first = (int) (pos >> 32);
		next = (int) (pos & 0xFFFFFFFF);
	}

	private int incrementPos(int pos)
	{
		pos++;
		if (pos == qEnd && !NO_0_BOUND)
		{
			pos = qStart;
		}
		return pos;
	}

	private int decrementPos(int pos)
	{
		if (pos == qStart)
		{
			pos = qEnd - 1;
		}
		else
		{
			pos--;
		}
		return pos;
	}

	/**
	 * Unlike sizeInDB, first == next gives 0 here.
	 */
	private int entryCount()
	{
		if (first == -1)
		{
			return 0;
		}

		if (first <= next)
		{
			return next - first;
		}

		return qEnd - first + next - qStart;
	}

	/**
	 * Creates the target node if needed, moves each child of source under it, then deletes source.
	 */
	private void move(String[] source, String[] target)
	throws IllegalArgumentException, IOException
	{
		if (!db().isPresent(target))
		{
			db().setValue(target, null, (byte) 0);
		}

		String[] toMove = db().list(source, (byte) 2);

		if (toMove != null)
		{
			String[] sourceChild = new String[source.length + 1];
			System.arraycopy(source, 0, sourceChild, 0, source.length);

			for (int i = toMove.length; i-- > 0;)
			{
				sourceChild[source.length] = toMove[i];
				db().move(sourceChild, target);
			}
		}

		db().delete(source);
	}

	private static final boolean THROW_EXCEPTION_ON_TIMESTAMP_ERROR = Boolean
	.getBoolean("mprm.ccu.throwExceptionOnTimestampError");

	/**
	 * Iteration over <code>tempEventQueue</code> and db.
	 */
	private class PeekDBEventQueueIterator
	{
		private DelayedEvent nextElement;
		private int pos;

		private long notAfter = -1;

		/**
		 * A negative pos stands for db slot -pos - 1, so first = 5 gives pos = -6. pos >= 0
		 * indexes tempEventQueue. Db entries come first because they were queued before anything
		 * still in the temp queue.
		 */
		PeekDBEventQueueIterator() throws IOException
		{
			if (first != -1)
			{
				// a negative position points into the db queue
				pos = -(first) - 1;
			}
			else
			{
				pos = 0; // db queue is empty
			}
		}

		/**
		 * notAfter must never decrease, because the iterator only moves forward.
		 */
		private DelayedEvent next(long notAfter) throws IOException
		{
			if (this.notAfter != -1 && this.notAfter > notAfter)
			{
				throw new IllegalArgumentException("Since timestamp for "
						+ "iterator must not increase (" + this.notAfter
						+ " > " + notAfter + "!");
			}

			this.notAfter = notAfter;
			peek();
			if (nextElement == null)
			{
				return null;
			}
			DelayedEvent nextElement = this.nextElement;
			this.nextElement = null;

			return nextElement;
		}

		private void peek() throws IOException
		{
			if (nextElement != null)
			{
				return;
			}

			// The db walk stops at the first entry newer than notAfter and keeps pos there, so a
			// later call with a larger bound resumes at that entry.
			if (pos < 0)
			{
				int next = -pos - 1;
				do
				{
					long timestamp;

					try
					{
						timestamp = db().getLongValue(
								new String[] {
										EVENT_QUEUE, String.valueOf(next),
										EVENT_TIMESTAMP
								});

						if (timestamp > notAfter)
						{
							return;
						}
					}
					catch (Exception e)
					{
						// With the property unset, an unreadable timestamp counts as 0 and the
						// entry is still delivered, so one broken slot does not stop the queue.
						if (THROW_EXCEPTION_ON_TIMESTAMP_ERROR)
						{
							throw e instanceof IOException ? (IOException) e
									: new IOException(e.toString());
						}
						else
						{
							timestamp = 0;
							if (debug.isDebugOn(CAT, 1))
							{
								debug.error(CAT,
										"--- FAILED TO GET TIMESTAMP ----");
								debug.error(CAT, "Event Queue: "
										+ EventQueue.this + ", method state -> next: "
										+ next + ", pos: " + pos, e);
								try
								{
									debug.error(CAT,
											"--> search key: "
											+ db().getValue(
													new String[] {
															EVENT_QUEUE,
															String.valueOf(next),
															EVENT_SEARCH_KEY
													}));
								}
								catch (Exception e2)
								{
									debug.error(CAT,
											"Error while getting search key: ",
											e2);
								}
								try
								{
									Externalizable event = emptyObject();
									db().getValue(
											new String[] {
													EVENT_QUEUE,
													String.valueOf(next),
													EVENT_DATA
											},
											event);
									debug.error(CAT, "--> data: " + event);
								}
								catch (Exception e2)
								{
									debug.error(CAT, "Error while getting data: ", e2);
								}
								debug.error(CAT,
										"--------------------------------");
							}
						}
					}

					String[] path = { EVENT_QUEUE, String.valueOf(next), EVENT_SEARCH_KEY
					};
					Object searchKey = db().getValue(path);
					if (searchKey != null)
					{
						Externalizable event = emptyObject(); // CUEventInfo
						try
						{
							db().getValue(
									new String[] {
											EVENT_QUEUE, String.valueOf(next),
											EVENT_DATA
									},
									event);
							nextElement = new DelayedEvent(((Integer) searchKey).intValue(),
									event, timestamp);
						}
						catch (IOException e)
						{
							throw e;
						}
						catch (Exception ignored)
						{
						}
					}

					// Every consumed slot is counted, including slots that yielded no element, so
					// removeLastPeeked drops unreadable and invalidated entries too.
					lastPeeked++;

					next = incrementPos(next);
					// Once the db walk reaches next, pos switches to 0, the head of
					// tempEventQueue.
					if (next == EventQueue.this.next)
					{
						pos = 0;
					}
					else
					{
						pos = -next - 1;
					}
				}
				while (nextElement == null && next != EventQueue.this.next);
			}

			if (nextElement == null)
			{
				while (pos < tempEventQueue.size())
				{
					DelayedEvent de = (DelayedEvent) tempEventQueue.get(pos);

					if (de.timestamp > notAfter)
					{
						return;
					}

					pos++;

					lastPeeked++;

					if (de.eventExtern != null)
					{
						nextElement = de;
						break;
					}
				}
			}
		}
	}

	/**
	 * Iteration over <code>tempEventQueue</code> and db which gives the possibility for invalidation of event when an
	 * event match one given matching predicate.
	 */
	private final class InvalidatingDBEventQueueIterator
	{

		private DelayedEvent nextElement;

		private int pos = tempEventQueue.size() - 1;
		private long since = Long.MAX_VALUE;

		private int lastPos;
		private DelayedEvent lastElement;

		/**
		 * since must never increase, because this iterator only moves toward older entries.
		 */
		private DelayedEvent next(long since) throws IOException
		{
			if (this.since < since)
			{
				throw new IllegalArgumentException("Since timestamp for "
						+ "iterator must not increase (" + this.since + " < "
						+ since + ")!");
			}

			this.since = since;
			DelayedEvent nextElement;
			peek();
			nextElement = this.nextElement;
			this.nextElement = null;
			return nextElement;
		}

		/**
		 * Invalidates the last peeked event.
		 */
		private void invalidate() throws IOException
		{
			// A negative lastPos marks a db slot (-lastPos - 2). Its data is set to null, and the
			// slot remains until it is peeked and removed.
			if (lastPos < 0)
			{
				if (debug.isDebugOn(CAT, 4))
				{
					debug.debug(
							CAT,
							" > event invalidate (from db): "
							+ lastElement.eventExtern);
				}
				String[] path = { EVENT_QUEUE, String.valueOf(-lastPos - 2), EVENT_DATA
				};
				try
				{
					db().setValue(path, null, (byte) 0);
				}
				catch (IOException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					debug.error(CAT, e);
				}
			}
			else
			{
				if (debug.isDebugOn(CAT, 4))
				{
					debug.debug(CAT,
							" > event invalidate (from temp queue): "
							+ lastElement.eventExtern);
				}
				DelayedEvent de = (DelayedEvent) tempEventQueue.get(lastPos);
				de.eventExtern = null;
			}
		}

		private void peek() throws IOException
		{
			if (nextElement != null)
			{
				return;
			}

			// check temp queue first
			while (pos >= 0)
			{
				DelayedEvent de = (DelayedEvent) tempEventQueue.get(pos);

				if (de.timestamp < since)
				{
					return;
				}

				pos--;

				if (de.eventExtern != null)
				{
					nextElement = de;
					lastElement = nextElement;
					lastPos = pos + 1;

					return;
				}
			}

			try
			{
				if (pos == -1)
				{
					// walk the db queue backwards, starting at the last entry
					initDBQueue();

					if (first == -1)
					{
						// queue is empty
						return;
					}

					// Walking backwards begins at the newest db slot, one before next, wrapping at
					// qStart. With next = 10 that is slot 9, encoded as pos = -11.
					pos = -decrementPos(next) - 2;
				}

				// In this iterator pos >= 0 indexes tempEventQueue, -1 means the temp queue is
				// done and the db walk has not started, and pos <= -2 stands for db slot -pos - 2.
				// The offset is 2, not 1, so that slot 0 (pos -2) stays distinct from -1.
				int next = -pos - 2;
				while (nextElement == null && next != EventQueue.this.next)
				{
					long timestamp;

					try
					{
						timestamp = db().getLongValue(
								new String[] {
										EVENT_QUEUE, String.valueOf(next),
										EVENT_TIMESTAMP
								});

						if (timestamp < since)
						{
							return;
						}
					}
					catch (Exception e)
					{
						if (THROW_EXCEPTION_ON_TIMESTAMP_ERROR)
						{
							throw e instanceof IOException ? (IOException) e
									: new IOException(e.toString());
						}
						else
						{
							timestamp = 0;
							if (debug.isDebugOn(CAT, 1))
							{
								debug.error(CAT,
										"--- FAILED TO GET TIMESTAMP ----");
								debug.error(CAT, "Event Queue: "
										+ EventQueue.this + ", method state -> next: "
										+ next + ", pos: " + pos, e);
								try
								{
									debug.error(CAT,
											"--> search key: "
											+ db().getValue(
													new String[] {
															EVENT_QUEUE,
															String.valueOf(next),
															EVENT_SEARCH_KEY
													}));
								}
								catch (Exception e2)
								{
									debug.error(CAT, "Error while getting search key: ", e2);
								}
								try
								{
									Externalizable event = emptyObject();
									db().getValue(
											new String[] {
													EVENT_QUEUE,
													String.valueOf(next),
													EVENT_DATA
											},
											event);
									debug.error(CAT, "--> data: " + event);
								}
								catch (Exception e2)
								{
									debug.error(CAT, "Error while getting data: ", e2);
								}
								debug.error(CAT,
										"--------------------------------");
							}
						}
					}

					String[] path = { EVENT_QUEUE, String.valueOf(next), EVENT_SEARCH_KEY
					};
					Object searchKey = db().getValue(path);
					if (searchKey != null)
					{
						Externalizable event = emptyObject();
						try
						{
							db().getValue(
									new String[] {
											EVENT_QUEUE, String.valueOf(next),
											EVENT_DATA
									},
									event);
							nextElement = new DelayedEvent(
									((Integer) searchKey).intValue(),
									event,
									timestamp);
							lastElement = nextElement;
							lastPos = -next - 2;
						}
						catch (Exception ignored)
						{
						}
					}

					// Reaching first ends the walk. Setting next to the queue's own next makes the
					// loop condition false.
					if (next == first)
					{
						next = EventQueue.this.next;
					}
					else
					{
						next = decrementPos(next);
					}
					pos = -next - 2;
				}
			}
			catch (IOException e)
			{
				debug.error(CAT, e);
				throw e;
			}
		}
	}

	/**
	 * This is a sequence shared by all queues that orders online-only events against db and temp
	 * events. Only the constructor of DelayedEvent advances it, under the class lock.
	 */
	private static long counter = Long.MIN_VALUE;

	/**
	 * A delayed entity.
	 */
	private class DelayedEvent
	{

		private final int searchKey;

		private volatile Object eventExtern;

		private final long timestamp;

		DelayedEvent(int searchKey, Object eventExtern)
		{
			this.searchKey = searchKey;
			this.eventExtern = eventExtern;

			synchronized (EventQueue.class)
			{
				// Before the counter would wrap to Long.MIN_VALUE, the storage is cleared, so new
				// events never sort before old ones.
				if (counter == Long.MAX_VALUE)
				{
					try
					{
						EventQueue.this.clear();
					}
					catch (IOException e)
					{
						debug.error(CAT, e);
						throw new IllegalStateException(e.toString());
					}
					counter = Long.MIN_VALUE;
				}

				timestamp = counter++;
			}
		}

		DelayedEvent(int searchKey, Object eventExtern, long timestamp)
		{
			this.searchKey = searchKey;
			this.eventExtern = eventExtern;
			this.timestamp = timestamp;
		}

		public String toString()
		{
			return "DelayedEvent(searchKey: " + searchKey + ", event: "
			+ eventExtern + ", timestamp: " + timestamp + ")";
		}
	}
}
