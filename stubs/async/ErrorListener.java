// Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks): called
// with the exception a task failed with.
package async;

public interface ErrorListener {
    void onFailure(Exception exception);
}
