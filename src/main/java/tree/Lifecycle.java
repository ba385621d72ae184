package tree;

/**
 * An object that has a lifecycle: a current {@link State}, changed by {@link Event}s,
 * and methods that take a {@link LifecycleListener}.
 */
public abstract class Lifecycle {

  public abstract State getCurrentState();

  public abstract void a(LifecycleListener observer);

  public abstract void b(LifecycleListener observer);

  /**
   * Lifecycle events.
   */
  public enum Event {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    ON_ANY
  }

  /**
   * Lifecycle states, ordered from DESTROYED to RESUMED.
   */
  public enum State {
    /**
     * Declaration order defines compareTo and so isAtLeast: STARTED.isAtLeast(CREATED) is true and
     * DESTROYED is below every state. Reordering changes every comparison.
     */
    DESTROYED,

    INITIALIZED,

    CREATED,

    STARTED,

    RESUMED;

    /**
     * Compares if this State is greater or equal to the given {@code state}.
     *
     * @param state State to compare with
     * @return true if this State is greater or equal to the given {@code state}
     */
    public final boolean isAtLeast(State state) {
      return compareTo(state) >= 0;
    }
  }
}
