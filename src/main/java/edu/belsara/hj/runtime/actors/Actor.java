package edu.belsara.hj.runtime.actors;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.BodyActivity;
import edu.belsara.hj.runtime.baseruntime.DataDrivenControl;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An actor: it processes the messages sent to it one at a time, in the order they arrive.
 * {@link #start()} runs it as a task of the current finish, which waits until the actor exits;
 * messages sent before that wait for it. After {@link #exit()} it takes no more messages.
 */
public abstract class Actor<T> {

    private final Queue<T> mailbox = new ConcurrentLinkedQueue<T>();
    private volatile boolean started;
    private volatile boolean exited;
    /**
     * Set while the actor waits for a message; a send sets its value.
     */
    private volatile DataDrivenControl<Boolean> wakeup;

    public void start() {
        if (started) {
            return;
        }
        started = true;
        BaseRuntime.spawn(new BodyActivity("actor", new MessageLoop()));
    }

    public boolean hasStarted() {
        return started;
    }

    public void send(final T message) {
        mailbox.add(message);
        wake();
    }

    protected abstract void process(T message);

    public void onPostStart() {
    }

    public void onPostExit() {
    }

    /**
     * Ends the actor once the message being processed is done.
     */
    public void exit() {
        exited = true;
        wake();
    }

    /**
     * The next message to process, or null if there is none.
     */
    protected T poll() {
        return mailbox.poll();
    }

    /**
     * Wakes the actor if it waits for a message.
     */
    protected void wake() {
        final DataDrivenControl<Boolean> waiting = wakeup;
        if (waiting != null) {
            waiting.setValue(Boolean.TRUE);
        }
    }

    /**
     * The actor's task, woven: it pauses while there is no message, and resumes at pc 1 there.
     */
    private final class MessageLoop extends HjSuspendable {

        @Override
        public void run(final Fiber fiber) throws SuspendableException {
            if (fiber.pc == 0) {
                onPostStart();
            }
            boolean resuming = fiber.pc == 1;
            while (resuming || !exited) {
                if (!resuming) {
                    final T message = poll();
                    if (message != null) {
                        process(message);
                        continue;
                    }
                    wakeup = new DataDrivenControl<Boolean>(true);
                    final T late = poll();
                    if (late != null) {
                        process(late);
                        continue;
                    }
                }
                DataDrivenControl.pauseOnDdc(resuming ? null : wakeup, null, fiber.down());
                final int up = fiber.up();
                if (up == 3) {
                    return;
                }
                if (up == 2) {
                    final State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                resuming = false;
            }
            onPostExit();
        }

        @Override
        public void run() throws SuspendableException {
            KilimTask.errNotWoven();
        }
    }
}
