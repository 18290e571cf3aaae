package edu.belsara.kilim;

import java.util.Arrays;

/**
 * The stack of saved frame states of one task. A woven method reads {@link #pc} on entry (0 for a
 * fresh call, else the pc its own saved state holds), calls a callee with {@link #down()}, and
 * after the callee returns asks {@link #up()}:
 * <ul>
 * <li>0: the callee finished;</li>
 * <li>1: the callee finished after a resume: restore the locals from {@link #curState};</li>
 * <li>2: the callee paused: save a state with {@link #setState(State)} and return;</li>
 * <li>3: the callee paused and this frame's state is already saved: return.</li>
 * </ul>
 * A fiber made with {@code new Fiber()} is driven by no task: it cannot pause, so the pausing
 * primitives block (or, for an abort, throw) instead of unwinding.
 */
public final class Fiber {

    public int pc;
    public State curState;

    final KilimTask task;
    private State[] stack = new State[16];
    private int depth;
    private boolean pausing;
    /**
     * Java stack height of the top woven frame (the first one that takes this fiber), for
     * {@link #upEx()}.
     */
    private int baseHeight;

    /**
     * A fiber that no task drives.
     */
    public Fiber() {
        this(null);
        baseHeight = javaStackHeight() - 1;
    }

    Fiber(final KilimTask task) {
        this.task = task;
    }

    /**
     * True when a running task drives this fiber, so a pause can unwind its frames.
     */
    public boolean canPause() {
        return task != null;
    }

    /**
     * Enters the top frame, fresh or at its saved state.
     */
    void begin() {
        pausing = false;
        depth = 0;
        baseHeight = javaStackHeight() - 1;
        enter();
    }

    boolean isPausing() {
        return pausing;
    }

    void startPause(final PauseReason<?> reason) {
        task.pauseReason = reason;
        pausing = true;
    }

    private void enter() {
        curState = stack[depth];
        pc = curState == null ? 0 : curState.pc;
    }

    public Fiber down() {
        depth++;
        if (depth == stack.length) {
            stack = Arrays.copyOf(stack, depth * 2);
        }
        enter();
        return this;
    }

    public int up() {
        final int callee = depth--;
        final State callerState = stack[depth];
        if (pausing) {
            return callerState == null ? 2 : 3;
        }
        stack[callee] = null;
        if (callerState == null) {
            return 0;
        }
        // the caller was resumed and its callee is done: hand it its state once
        curState = callerState;
        stack[depth] = null;
        return 1;
    }

    /**
     * After a callee returned: if the task is unwinding from an abort, stops the unwinding in this
     * frame, which goes on as if the callee had finished, and drops the saved states from here
     * down. True if it was an abort.
     */
    public boolean absorbAbort() {
        if (!pausing || !(task.pauseReason instanceof AbortReason)) {
            return false;
        }
        pausing = false;
        task.pauseReason = null;
        Arrays.fill(stack, depth, stack.length, null);
        return true;
    }

    public void setState(final State state) {
        stack[depth] = state;
    }

    /**
     * On resume, before {@link #down()}: the receiver that the paused callee saved.
     */
    public Object getCallee() {
        final State calleeState = depth + 1 < stack.length ? stack[depth + 1] : null;
        return calleeState == null ? null : calleeState.self;
    }

    /**
     * In a catch block: brings the depth back to the catching frame, whose callees left by the
     * exception without calling {@link #up()}. Every Java frame with a trailing Fiber parameter
     * above the task's top frame counts as one woven frame.
     */
    public int upEx() {
        final int upExHeight = javaStackHeight() - 1;
        final int[] below = {0};
        final long frames = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s
                .skip(1)
                .filter(f -> upExHeight - ++below[0] >= baseHeight)
                .filter(f -> {
                    final Class<?>[] params = f.getMethodType().parameterArray();
                    return params.length > 0 && params[params.length - 1] == Fiber.class;
                }).count());
        final int catching = (int) frames - 1;
        while (depth > catching) {
            stack[depth--] = null;
        }
        return depth;
    }

    public void wrongPC() {
        throw new IllegalStateException("Wrong pc " + pc + " at depth " + depth);
    }

    /**
     * The Java frames on the stack, this call included: the caller's height plus one.
     */
    private static int javaStackHeight() {
        return StackWalker.getInstance().walk(s -> (int) s.count());
    }
}
