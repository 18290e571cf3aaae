/*
 * Defines callbacks for an activity's spawn, suspension and end, each a no-op by default.
 * ListenerList is itself a listener and forwards each callback to every listener it holds, in list
 * order.
 */
package edu.belsara.hj.runtime.baseruntime;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sees the life of the activities it is registered on.
 */
public interface ActivityListener {

    default void onActivitySpawn(final HabaneroActivity parent, final HabaneroActivity child) {
    }

    default void onActivitySuspend(final HabaneroActivity activity) {
    }

    default void onActivityEnd(final HabaneroActivity activity) {
    }

    /**
     * The listeners of one activity; a child starts with a copy of its parent's.
     */
    final class ListenerList extends CopyOnWriteArrayList<ActivityListener> implements ActivityListener {

        @Override
        public void onActivitySpawn(final HabaneroActivity parent, final HabaneroActivity child) {
            // The loop runs over a snapshot of the copy-on-write list, so listeners added or
            // removed during the callback do not change this pass. An exception from one listener
            // skips the rest.
            for (final ActivityListener listener : this) {
                listener.onActivitySpawn(parent, child);
            }
        }

        @Override
        public void onActivitySuspend(final HabaneroActivity activity) {
            for (final ActivityListener listener : this) {
                listener.onActivitySuspend(activity);
            }
        }

        @Override
        public void onActivityEnd(final HabaneroActivity activity) {
            for (final ActivityListener listener : this) {
                listener.onActivityEnd(activity);
            }
        }
    }
}
