package schedulers;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The scheduler that delivers on the main thread, for work that touches views.
 */
public class MainScheduler {

    public static Scheduler get() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler mainThread() {
        return get();
    }

    public static Scheduler main() {
        return get();
    }
}
