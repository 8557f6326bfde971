/*
 * Binds the views of the connect screen layout to typed, final fields, so callers reach them
 * without repeated lookups. Both inflate overloads lead to bind, which finds each required child
 * by id and only then calls the private constructor, so every field of a built object refers to a
 * view that was found. A missing view stops construction with a NullPointerException naming that
 * view's resource. The root ScrollView is kept private and handed out through getRoot.
 */
package ke.co.lumentech.workfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.lumentech.workfolio.R;

/**
 * ViewBinding wrapper for activity_connect.xml.
 */
public final class ActivityConnectBinding implements ViewBinding {

    /**
     * Root of the inflated layout; bind casts the view it is given to ScrollView, so a root of any
     * other type fails with ClassCastException.
     */
    @NonNull private final ScrollView rootView;

    /**
     * Set only from views that bind has already found, so none of these is null once the object
     * exists.
     */
    @NonNull public final EditText addressInput;
    @NonNull public final Button   findButton;
    @NonNull public final Button   scanButton;
    @NonNull public final Button   connectButton;
    @NonNull public final Button   onlineButton;
    @NonNull public final Button   cancelButton;
    @NonNull public final TextView status;
    @NonNull public final ListView serverList;

    private ActivityConnectBinding(
            @NonNull ScrollView rootView,
            @NonNull EditText addressInput,
            @NonNull Button   findButton,
            @NonNull Button   scanButton,
            @NonNull Button   connectButton,
            @NonNull Button   onlineButton,
            @NonNull Button   cancelButton,
            @NonNull TextView status,
            @NonNull ListView serverList) {
        this.rootView      = rootView;
        this.addressInput  = addressInput;
        this.findButton    = findButton;
        this.scanButton    = scanButton;
        this.connectButton = connectButton;
        this.onlineButton  = onlineButton;
        this.cancelButton  = cancelButton;
        this.status        = status;
        this.serverList    = serverList;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached to anything.
     */
    @NonNull
    public static ActivityConnectBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityConnectBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed for its layout params, but attachToRoot is false, so inflate
        // returns the layout's own root rather than the parent. That root is added by hand only
        // when asked, so bind receives a view of the expected type in both cases.
        View root = inflater.inflate(R.layout.activity_connect, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityConnectBinding bind(@NonNull View rootView) {
        // id holds the first view that could not be found
        int id;
        // Labeled block: each lookup first stores its id, so a break leaves id naming the view
        // that was not found and falls through to the throw. Reaching the return means all eight
        // views were found.
        missingId: {
            id = R.id.addressInput;
            EditText addressInput = ViewBindings.findChildViewById(rootView, id);
            if (addressInput == null) {
                break missingId;
            }
            id = R.id.cancelButton;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }
            id = R.id.connectButton;
            Button connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }
            id = R.id.findButton;
            Button findButton = ViewBindings.findChildViewById(rootView, id);
            if (findButton == null) {
                break missingId;
            }
            id = R.id.onlineButton;
            Button onlineButton = ViewBindings.findChildViewById(rootView, id);
            if (onlineButton == null) {
                break missingId;
            }
            id = R.id.scanButton;
            Button scanButton = ViewBindings.findChildViewById(rootView, id);
            if (scanButton == null) {
                break missingId;
            }
            id = R.id.serverList;
            ListView serverList = ViewBindings.findChildViewById(rootView, id);
            if (serverList == null) {
                break missingId;
            }
            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }
            return new ActivityConnectBinding(
                    (ScrollView) rootView,
                    addressInput, findButton, scanButton, connectButton,
                    onlineButton, cancelButton, status, serverList);
        }
        // Only the first missing view, in the lookup order above, is reported, because the lookups
        // after it never run.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
