/*
 * Maps playback positions, given as a window index and an optional period id, to string session
 * ids, creating entries on demand and keeping one current entry. onUpdate makes the matching entry
 * current and then calls applyUpdate. applyUpdate drops stale updates, creates the matching entry
 * and, for ad periods, an entry for the ad group, and marks entries created and active while
 * reporting to the sink. onEntryFinished clears the current id and records the finished sequence
 * number, which then sets the lower bound for adopting or accepting sequence numbers. sink must be
 * set before updates arrive, because applyUpdate calls a method on it first.
 */
package com.cyvevel.sync.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Tracks session entries keyed by id. currentId names the current entry. lastFinishedSequence holds the
 * sequence number of the last finished entry, or -1 if there is none. period is a reused scratch
 * Period.
 */
public final class MediaSessionTracker {
    /**
     * Supplies the id of each new entry, which findOrCreate uses as both the entry id and its key
     * in entries.
     */
    public static final WebSocketKeySupplier ID_SOURCE = new WebSocketKeySupplier();
    public static final Random random = new Random();
    public SessionSink sink;
    public String currentId;
    public final Window2 window = new Window2();
    public final Period period = new Period();
    /**
     * Entries are added here but never removed by this class.
     */
    public final HashMap entries = new HashMap();
    public Timeline timeline = Timeline.EMPTY;
    public long lastFinishedSequence = -1;

    /**
     * An entry that never got a sequence number leaves lastFinishedSequence unchanged.
     */
    public final void onEntryFinished(SessionEntry sessionEntry) {
        long sequenceNumber = sessionEntry.sequenceNumber;
        if (sequenceNumber != -1) {
            this.lastFinishedSequence = sequenceNumber;
        }
        this.currentId = null;
    }

    /**
     * Scans every entry, first letting unsequenced entries in the same window adopt the requested
     * sequence number, then picks the matching entry with the lowest sequence number. If nothing
     * matches, a new entry with a fresh id is stored and returned.
     */
    public final SessionEntry findOrCreate(int windowIndex, PeriodId periodId) {
        long threshold;
        Iterator it = this.entries.values().iterator();
        long lowest = Long.MAX_VALUE;
        SessionEntry found = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            SessionEntry entry = (SessionEntry) it.next();
            long entrySequence = entry.sequenceNumber;
            MediaPeriodId mediaPeriodId = entry.periodId;
            // An entry without a sequence number adopts the requested one once it is not behind the current entry.
            if (entrySequence == -1 && windowIndex == entry.windowIndex && periodId != null) {
                long requested = periodId.sequenceNumber;
                MediaSessionTracker tracker = entry.tracker;
                SessionEntry current = (SessionEntry) tracker.entries.get(tracker.currentId);
                // The threshold is the current entry's sequence number. It is lastFinishedSequence + 1
                // when there is no current entry or that entry is unsequenced. Example: with
                // lastFinishedSequence 4 and no current entry the threshold is 5, so a request for 5 is
                // adopted and a request for 3 is not.
                if (current == null || (threshold = current.sequenceNumber) == -1) {
                    threshold = tracker.lastFinishedSequence + 1;
                }
                if (requested >= threshold) {
                    entry.sequenceNumber = requested;
                }
            }
            // With no period id, any entry in the same window matches.
            if (periodId == null) {
                if (windowIndex != entry.windowIndex) {
                    continue;
                }
            } else if (mediaPeriodId == null) {
                if (periodId.isAd() || periodId.sequenceNumber != entry.sequenceNumber) {
                    continue;
                }
            } else {
                if (periodId.sequenceNumber != mediaPeriodId.sequenceNumber) {
                    continue;
                }
                if (periodId.groupIndex != mediaPeriodId.groupIndex || periodId.indexInGroup != mediaPeriodId.indexInGroup) {
                    continue;
                }
            }
            // An unsequenced match always replaces the pick. Example: matches with sequence
            // numbers 7 then 3 leave the one with 3, and a later match with -1 takes over. On a
            // tie, a later entry wins only when both it and the pick have period ids.
            long sequence = entry.sequenceNumber;
            if (sequence == -1 || sequence < lowest) {
                found = entry;
                lowest = sequence;
            } else if (sequence == lowest) {
                if (found.periodId != null && mediaPeriodId != null) {
                    found = entry;
                }
            }
        }
        if (found != null) {
            return found;
        }
        String id = (String) ID_SOURCE.get();
        SessionEntry created = new SessionEntry(this, id, windowIndex, periodId);
        this.entries.put(id, created);
        return created;
    }

    /**
     * Synchronized because the window lookup writes into the shared scratch period.
     */
    public final synchronized String getId(Timeline timeline, PeriodId periodId) {
        return findOrCreate(timeline.getPeriod(periodId.uid, this.period).windowIndex, periodId).id;
    }

    /**
     * With an empty timeline, this only finishes the current entry, if there is one. Otherwise it
     * makes the matching entry current before applyUpdate runs, so applyUpdate's threshold comes
     * from that entry.
     */
    public final void onUpdate(PendingMessage pendingMessage) {
        Timeline timeline = pendingMessage.timeline;
        int windowIndex = pendingMessage.windowIndex;
        PeriodId periodId = pendingMessage.periodId;
        if (timeline.isEmpty()) {
            if (this.currentId != null) {
                onEntryFinished((SessionEntry) this.entries.get(this.currentId));
                return;
            }
            return;
        }
        SessionEntry previous = (SessionEntry) this.entries.get(this.currentId);
        this.currentId = findOrCreate(windowIndex, periodId).id;
        applyUpdate(pendingMessage);
        // For an ad period, unless the previously current entry had the same sequence number,
        // groupIndex and indexInGroup, an entry is ensured for the two-argument period id built
        // from the same sequence number and uid.
        if (periodId == null || !periodId.isAd()) {
            return;
        }
        long sequenceNumber = periodId.sequenceNumber;
        if (previous != null && previous.sequenceNumber == sequenceNumber) {
            MediaPeriodId mediaPeriodId = previous.periodId;
            if (mediaPeriodId != null && mediaPeriodId.groupIndex == periodId.groupIndex && mediaPeriodId.indexInGroup == periodId.indexInGroup) {
                return;
            }
        }
        findOrCreate(windowIndex, new PeriodId(sequenceNumber, periodId.uid));
        // Throws NullPointerException if no sink has been set.
        this.sink.getClass();
    }

    public final synchronized void applyUpdate(PendingMessage pendingMessage) {
        long threshold;
        SessionEntry currentEntry;
        SessionSink sessionSink = this.sink;
        // Throws NullPointerException when no sink is set, before any other work.
        sessionSink.getClass();
        if (pendingMessage.timeline.isEmpty()) {
            return;
        }
        MediaPeriodId mediaPeriodId = pendingMessage.periodId;
        if (mediaPeriodId != null) {
            // Example: a current entry with sequence 6 gives threshold 6, so an update for 5 is
            // dropped and one for 6 passes.
            long sequenceNumber = mediaPeriodId.sequenceNumber;
            SessionEntry entry = (SessionEntry) this.entries.get(this.currentId);
            if (entry == null || (threshold = entry.sequenceNumber) == -1) {
                threshold = this.lastFinishedSequence + 1;
            }
            // Ignore updates for periods behind the current one or for another window while the current entry is unsequenced.
            if (sequenceNumber < threshold || ((currentEntry = (SessionEntry) this.entries.get(this.currentId)) != null && currentEntry.sequenceNumber == -1 && currentEntry.windowIndex != pendingMessage.windowIndex)) {
                return;
            }
        }
        int windowIndex = pendingMessage.windowIndex;
        PeriodId periodId = pendingMessage.periodId;
        SessionEntry matched = findOrCreate(windowIndex, periodId);
        // When no entry is current, the first accepted update makes its entry current.
        if (this.currentId == null) {
            this.currentId = matched.id;
        }
        if (periodId != null && periodId.isAd()) {
            // This three-argument period id stands for the whole ad group, so the group gets its
            // own entry.
            PeriodId adGroupPeriodId = new PeriodId(pendingMessage.periodId.uid, pendingMessage.periodId.sequenceNumber, pendingMessage.periodId.groupIndex);
            SessionEntry adGroupEntry = findOrCreate(pendingMessage.windowIndex, adGroupPeriodId);
            // The created flag limits the group's start-time lookup, which goes through the shared
            // scratch period, to once per entry.
            if (!adGroupEntry.created) {
                adGroupEntry.created = true;
                pendingMessage.timeline.getPeriod(pendingMessage.periodId.uid, this.period);
                Math.max(0L, TrackConstants.toMillis(this.period.groupTime(pendingMessage.periodId.groupIndex)) + TrackConstants.toMillis(this.period.offset));
                sessionSink.getClass();
            }
        }
        if (!matched.created) {
            matched.created = true;
            sessionSink.getClass();
        }
        // The active flag makes the sink switch at most once per entry, and only for the current
        // entry.
        if (matched.id.equals(this.currentId) && !matched.active) {
            matched.active = true;
            String id = matched.id;
            sessionSink.getClass();
            PeriodId messagePeriodId = pendingMessage.periodId;
            // For a non-ad period, the sink finishes its current session, takes this id, gets
            // fresh metrics and receives the timeline. An ad period leaves the sink's session as
            // it is.
            if (messagePeriodId == null || !messagePeriodId.isAd()) {
                sessionSink.finishCurrent();
                sessionSink.activeId = id;
                sessionSink.metrics = MetricsHelper.withVersion(MetricsHelper.withName(MetricsFactory.create()));
                sessionSink.updateTimeline(pendingMessage.timeline, pendingMessage.periodId);
            }
        }
    }
}
