package com.selmevia.orion.editor.domain.batch;

import com.selmevia.inscribe.dao.BatchRestrictionOptionsDao;
import com.selmevia.inscribe.domain.BatchChangeListener;
import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.RestrictionActionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.restriction.RestrictionActionManager;
import com.selmevia.orion.editor.restriction.RestrictionProcessor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * This class is triggered when a batch changes. It reads the restriction
 * options stored for the batch, then schedules a task that applies the
 * restriction at the configured time (or the same time on the next day if
 * that time has already passed).
 */
@Component
public class BatchRestrictionTrigger implements BatchChangeListener {
    private static final Logger logger = Logger.getLogger(BatchRestrictionTrigger.class);
    private final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    @Autowired
    private RestrictionActionManager restrictionActionManager;

    @Autowired
    private Editor inscribe;

    @Autowired
    private BatchRestrictionOptionsDao batchRestrictionOptionsDao;

    @Autowired
    private ThreadPoolTaskScheduler taskScheduler;

    @Autowired
    private UserService userService;

    /**
     * batch change trigger: get user information with userId, get restriction options
     * for the batchId, and schedule a restriction action
     * based on the restriction options.
     */
    @Override
    public synchronized void onBatchChanged(MediaBatch batch, User user, List<String> sortFields, boolean isSuperAdmin) {
        logger.debug("************    onBatchChanged()");

        long batchId = batch.getBatchId();

        // Without a caller user, the batch owner's id stands in. The int cast truncates ids beyond
        // the int range.
        if (user == null) {
            user = new User();
            user.setId((int) batch.getUserId());
        }
        long userId = user.getId();

        // Look up the batch owner's details
        List<String> list = new ArrayList<String>();
        list.add(String.valueOf(batch.getUserId()));
        List<User> fetchedUser = userService.getUsersById(list);
        if (fetchedUser != null) {
            for (User u : fetchedUser) {
                logger.warn("Found: " + u.getId() + " " + u.getFirstName() + " " + u.getLastName());
            }
        }
        logger.debug("fetchedUser is for " + (int) batch.getUserId() + " is null?"
                + (fetchedUser == null ? "true" : "size" + fetchedUser.size()));
        // Only the first match fills in the name fields. When none is found, the user keeps
        // whatever names it already had.
        if (fetchedUser != null && fetchedUser.size() > 0) {
            user.setFirstName(fetchedUser.get(0).getFirstName());
            user.setLastName(fetchedUser.get(0).getLastName());
            user.setUsername(fetchedUser.get(0).getUsername());
        }

        // Skip if a task is already scheduled for this batchId.
        if (scheduledTasks.containsKey(String.valueOf(batchId))) {
            logger.info("A task is already scheduled for batchId=" + batchId + ". Skipping duplicate.");
            return;
        }

        // Attempt to fetch batch restriction options
        BatchRestrictionOptions opts = null;
        try {
            opts = batchRestrictionOptionsDao.findById(batch.getBatchId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Make sure opts is not null before processing
            if (opts == null) {
                // Without stored options, the batch gets no automatic restriction and nothing is
                // scheduled.
                logger.warn("opts is null, return");
                return;
            }

            // Append the batch filter for automatic restriction.
            String batchFilter = "q_library_batch=" + batch.getBatchId();
            // The filter is appended only when it is not already joined by " AND " on either side,
            // so options saved back with the filter are not extended twice. For batch 42 and query
            // "a", the result is "a AND q_library_batch=42".
            if (!opts.getQuery().contains(" AND " + batchFilter) && !opts.getQuery().contains(batchFilter + " AND ")) {
                opts.setQuery(opts.getQuery() + " AND " + batchFilter);
            }

            // Get collection object
            Collection collection = CollectionService.getCollectionByLunaCollectionId(
                    batch.getCollection().getCollectionIdString());

            // Create and populate the RestrictionAction object
            RestrictionAction action = new RestrictionAction(
                    opts.getQuery(),
                    batch.getCollection().getCollectionIdString(),
                    userId);
            action.setStatus(0);
            action.setSearchType("");
            // A page size of -1 and offset 0 are stored with the action that the processor
            // applies.
            action.setPageSize(-1);
            action.setOffset(0);
            action.setOption(opts.getRestrictionType());
            action.setUserId(userId);
            if (opts.getPermittedUserList() != null) {
                action.setPermittedUserList(opts.getPermittedUserList());
            } else {
                action.setPermittedUserList(new ArrayList<>());
            }
            action.setModificationName("Automatic Batch Restriction: " + batch.getBatchName());
            action.setDescription("Automatically applied restrictions after batch update");

            // Save the restriction action first to generate the action ID
            long actionId = RestrictionActionService.createAction(action);
            action.setId(actionId);  // Set the generated ID back to the action object

            // Create RestrictionProcessor with the full RestrictionAction
            RestrictionProcessor processor = new RestrictionProcessor(
                    action, collection, user,
                    inscribe, sortFields, isSuperAdmin);

            // Retrieve the runAt from the restriction options.
            LocalDateTime originalRunAt = opts.getRunAt();
            LocalDateTime now = LocalDateTime.now();
            // If runAt is already in the past, run at the same time on the next day.
            if (originalRunAt.isBefore(now)) {
                logger.info("Original runAt is in the past. Adjusting to the next day.");
                originalRunAt = originalRunAt.plusDays(1);
            }
            // The local date-time is read in the server's default zone, so the same stored runAt
            // fires at a different instant on servers in other zones.
            Date runAt = Date.from(originalRunAt.atZone(ZoneId.systemDefault()).toInstant());

            RestrictionProcessor finalProcessor = processor;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.warn("Running scheduled restriction processor for batch: " + batch.getBatchId());
                        restrictionActionManager.add(finalProcessor);
                    } catch (Exception e) {
                        logger.error("Error executing scheduled restriction processor for batch: " + batch.getBatchId(), e);
                    } finally {
                        // Always clean up the map to allow future scheduling
                        synchronized (BatchRestrictionTrigger.this) {
                            scheduledTasks.remove(String.valueOf(batchId));
                        }
                    }
                }
            };
            ScheduledFuture<?> future = taskScheduler.schedule(runnable, runAt);
            // The map entry is added only after schedule returns; the run removes its key under the
            // same lock, so its removal waits until this put has been made.
            scheduledTasks.put(String.valueOf(batchId), future);
            // Logging for debugging
            logger.warn("Automatic restriction scheduled for batch: "
                    + batch.getBatchId() + ", collection: " + batch.getCollection().getCollectionIdString()
                    + ", run at: " + opts.getRunAt());
        } catch (Exception e) {
            logger.error("Error triggering automatic batch restriction for batch "
                    + batch.getBatchId(), e);
        }
    }
}
