// Stand-in for the host: replaces Robolectric's recording TabSpec shadow with the framework's own.
package robolectric;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
