/*
 * Host part: puts the framework's own TabHost.TabSpec code back (see ShadowTabHostReal).
 */
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
