/*
 * Host part: puts the framework's own TabActivity code back (see ShadowTabHostReal).
 */
package standin;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivity {
}
