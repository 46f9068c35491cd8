/*
 * Host part: puts the framework's own ActivityGroup code back (see ShadowTabHostReal).
 */
package standin;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class ShadowActivityGroupReal extends ShadowActivity {
}
