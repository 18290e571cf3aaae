package edu.belsara.hj.experimental.actors;

import edu.belsara.hj.runtime.actors.Actor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An actor with a mailbox for each constant of an enum: it serves the enabled mailbox of the
 * lowest ordinal that holds a message, in arrival order within a mailbox. Sends and polls take one
 * lock, so a poll chooses among every message sent before it.
 */
public abstract class Selector<T> extends Actor<T> {

    private final Queue<T>[] mailboxes;
    private final boolean[] disabled;

    @SuppressWarnings("unchecked")
    protected Selector(final Class<? extends Enum<?>> channels) {
        final int count = channels.getEnumConstants().length;
        mailboxes = new Queue[count];
        disabled = new boolean[count];
        for (int i = 0; i < count; i++) {
            mailboxes[i] = new ConcurrentLinkedQueue<T>();
        }
    }

    /**
     * Sends on the first mailbox.
     */
    @Override
    public void send(final T message) {
        synchronized (mailboxes) {
            mailboxes[0].add(message);
        }
        wake();
    }

    public void send(final Enum<?> channel, final T message) {
        synchronized (mailboxes) {
            mailboxes[channel.ordinal()].add(message);
        }
        wake();
    }

    /**
     * Stops serving the mailbox; its messages wait.
     */
    protected void disable(final Enum<?> channel) {
        disabled[channel.ordinal()] = true;
    }

    @Override
    protected T poll() {
        synchronized (mailboxes) {
            for (int i = 0; i < mailboxes.length; i++) {
                if (!disabled[i]) {
                    final T message = mailboxes[i].poll();
                    if (message != null) {
                        return message;
                    }
                }
            }
        }
        return null;
    }
}
