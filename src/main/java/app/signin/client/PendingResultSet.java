package app.signin.client;

import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The pending results still waiting for their outcome; each removes itself when done (PendingResultRemover).
 */
final class PendingResultSet {
    /**
     * Single add, remove and contains calls lock the set. Iterating needs the caller to hold the
     * set's lock.
     */
    final Set<BasePendingResult<?>> results = Collections.synchronizedSet(new HashSet<BasePendingResult<?>>());
}
