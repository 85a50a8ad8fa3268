// Stand-in for Google Play services' completed task, under the name the app uses: m() succeeded, h() its
// exception, i() its result; c(listener) hands the task to the listener on the main thread.
package p2;

import android.os.Handler;
import android.os.Looper;

public class i_2<T> {
    private final T result;
    private final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean m() {
        return exception == null;
    }

    public Exception h() {
        return exception;
    }

    public T i() {
        return result;
    }

    public i_2<T> c(Listener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public interface Listener<T> {
        void onComplete(i_2<T> task);
    }
}
