/*
 * Host part (Robolectric is this app's host here): Robolectric's built-in TabHost shadow only records
 * tabs. This empty shadow puts the framework's own TabHost code back, so tabs really switch content.
 */
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
