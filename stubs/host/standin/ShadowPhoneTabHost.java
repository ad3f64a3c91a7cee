// Part of the phone stand-in: Android's own TabHost and TabSpec run as on a phone. Robolectric's shadows of them
// show every tab's page at once and switch none, so these shadows replace them and change nothing.
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowPhoneTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowPhoneTabSpec {
	}
}
