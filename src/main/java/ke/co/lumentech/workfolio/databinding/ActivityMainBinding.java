/*
 * Binds the main screen's views to typed final fields: a web view with a progress bar and
 * pull-to-refresh, a toolbar, and an offline panel with its text and three buttons. Both inflate
 * overloads end in bind, which looks up each required child by id and builds the object only when
 * all nine are present. Otherwise it throws a NullPointerException naming the first one missing.
 * The ConstraintLayout root stays private and is returned by getRoot.
 */
package ke.co.lumentech.workfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ke.co.lumentech.workfolio.R;

/**
 * ViewBinding wrapper for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the layout; bind casts the given view to ConstraintLayout, so a root of another type
     * throws ClassCastException.
     */
    @NonNull private final ConstraintLayout rootView;

    /**
     * Each field is assigned once from a view that bind already found, so none is null after
     * construction and callers need no checks.
     */
    @NonNull public final WebView            webView;
    @NonNull public final ProgressBar        progress;
    @NonNull public final SwipeRefreshLayout swipeRefresh;
    @NonNull public final MaterialToolbar    toolbar;
    @NonNull public final LinearLayout       offlineView;
    @NonNull public final TextView           offlineBody;
    @NonNull public final Button             retryButton;
    @NonNull public final Button             usePortalButton;
    @NonNull public final Button             switchServerButton;

    /**
     * Private, so instances come only from bind, which ensures every argument was found.
     */
    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull WebView            webView,
            @NonNull ProgressBar        progress,
            @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull MaterialToolbar    toolbar,
            @NonNull LinearLayout       offlineView,
            @NonNull TextView           offlineBody,
            @NonNull Button             retryButton,
            @NonNull Button             usePortalButton,
            @NonNull Button             switchServerButton) {
        this.rootView           = rootView;
        this.webView            = webView;
        this.progress           = progress;
        this.swipeRefresh       = swipeRefresh;
        this.toolbar            = toolbar;
        this.offlineView        = offlineView;
        this.offlineBody        = offlineBody;
        this.retryButton        = retryButton;
        this.usePortalButton    = usePortalButton;
        this.switchServerButton = switchServerButton;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with a null parent and no attach: the root is detached and carries no
        // layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false even when a parent is given, so inflate returns the layout root
        // instead of the parent, and the parent only supplies layout params. The manual addView
        // keeps bind working on the root in the attach case.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id holds the first view that could not be found
        int id;
        // Each step stores the id before searching, so breaking out of this block leaves id on the
        // view that was missing. Lookups run in alphabetical order of the id names, offlineBody
        // first and webView last.
        missingId: {
            id = R.id.offlineBody;
            TextView offlineBody = ViewBindings.findChildViewById(rootView, id);
            if (offlineBody == null) {
                break missingId;
            }
            id = R.id.offlineView;
            LinearLayout offlineView = ViewBindings.findChildViewById(rootView, id);
            if (offlineView == null) {
                break missingId;
            }
            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.retryButton;
            Button retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }
            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }
            id = R.id.switchServerButton;
            Button switchServerButton = ViewBindings.findChildViewById(rootView, id);
            if (switchServerButton == null) {
                break missingId;
            }
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.usePortalButton;
            Button usePortalButton = ViewBindings.findChildViewById(rootView, id);
            if (usePortalButton == null) {
                break missingId;
            }
            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }
            // Reached only when all nine lookups succeeded. The constructor's argument order
            // differs from the lookup order, so match by name when editing.
            return new ActivityMainBinding(
                    (ConstraintLayout) rootView,
                    webView, progress, swipeRefresh, toolbar,
                    offlineView, offlineBody,
                    retryButton, usePortalButton, switchServerButton);
        }
        // getResourceName turns the stored id into its resource name for the message; only the
        // first missing view is reported.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
