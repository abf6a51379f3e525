// Stand-in for the host: replaces Robolectric's recording TabHost shadow so that the framework's
// TabHost really starts each tab's activity.
package robolectric;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
