/*
 * Stand-in for androidx.viewbinding (androidx.databinding:viewbinding), which no registry
 * here serves: just the members the app's binding classes use.
 */
package androidx.viewbinding;

import android.view.View;

/** A binding class: holds the views of one layout and its root. */
public interface ViewBinding {
    View getRoot();
}
