// Stand-in for the host: Robolectric's own TabActivity shadow hands out a fresh TabHost and starts
// no child activity. This shadow implements nothing, so the framework's TabActivity runs as on a device.
package robolectric;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowActivityGroup {
}
