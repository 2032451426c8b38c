// Stand-in for the device's window-layout component (the window extensions the device vendor
// ships), which no registry serves: it keeps the listeners and can hand them a value.
package androidx.window.extensions.layout;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class WindowLayoutComponent {
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    public void addWindowLayoutInfoListener(Activity activity, Consumer<Object> consumer) {
        // The activity argument is ignored here; the real component reports layout for that
        // activity's window.
        listeners.add(consumer);
    }

    public void removeWindowLayoutInfoListener(Consumer<Object> consumer) {
        listeners.remove(consumer);
    }

    /** Hands the value to every listener, as the device does when the window layout changes. */
    public void dispatch(Object value) {
        for (Consumer<Object> listener : new ArrayList<>(listeners)) {
            listener.accept(value);
        }
    }
}
