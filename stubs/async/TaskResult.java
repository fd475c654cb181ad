// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): the finished
// outcome of an asynchronous call, either a value or the exception it failed with.
package async;

public final class TaskResult {
    private final Object value;
    private final Exception exception;

    private TaskResult(Object value, Exception exception) {
        this.value = value;
        this.exception = exception;
    }

    /** A task that completed with value (Tasks.forResult). */
    public static TaskResult forResult(Object value) {
        return new TaskResult(value, null);
    }

    /** A task that failed with exception (Tasks.forException). */
    public static TaskResult forException(Exception exception) {
        return new TaskResult(null, exception);
    }

    /** Task.isSuccessful. */
    public boolean succeeded() {
        return exception == null;
    }

    /** Task.getResult: the value, or an IllegalStateException wrapping the failure. */
    public Object value() {
        if (exception != null) throw new IllegalStateException(exception);
        return value;
    }
}
