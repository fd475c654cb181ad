// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks): called
// with the task once it has finished, successfully or not.
package async;

public interface ResultListener {
    void onResult(TaskResult task);
}
