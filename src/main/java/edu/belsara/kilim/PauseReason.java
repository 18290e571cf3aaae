package edu.belsara.kilim;

/**
 * Why a task paused; {@link KilimTask#pauseReason()} reports it after the task unwound.
 */
public interface PauseReason<T> {
    T reason();
}
