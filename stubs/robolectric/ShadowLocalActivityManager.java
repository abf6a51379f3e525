// Stand-in for the host: Robolectric answers Activity.getParent() from its own shadow field, so a
// child started by LocalActivityManager would see no parent. After the real start, the child's
// parent is set to the manager's, as Android does.
package robolectric;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    @RealObject
    LocalActivityManager realManager;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ManagerReflector manager = reflector(ManagerReflector.class, realManager);
        Window window = manager.startActivity(id, intent);
        Activity child = realManager.getActivity(id);
        if (child != null) {
            ((ShadowActivity) Shadow.extract(child)).setParent(manager.getParent());
        }
        return window;
    }

    @ForType(LocalActivityManager.class)
    interface ManagerReflector {
        @Direct
        Window startActivity(String id, Intent intent);

        @Accessor("mParent")
        Activity getParent();
    }
}
