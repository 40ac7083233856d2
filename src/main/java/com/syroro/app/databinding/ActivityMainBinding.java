/*
 * Binds the views of the main activity layout to typed fields, with a SwipeRefreshLayout as the
 * root. Each inflate overload turns the layout into a view tree and hands it to bind, which looks
 * up each required child by ID and builds the binding only when every lookup succeeds. A missing
 * child goes to missingId, which throws an exception naming that resource. The root and the
 * swipeRefresh field refer to the same view.
 */
package com.syroro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syroro.app.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    public final Button browserButton;

    @NonNull
    public final TextView errorMessage;

    @NonNull
    public final LinearLayout errorPanel;

    @NonNull
    public final TextView errorTitle;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final Button retryButton;

    /**
     * Returned by getRoot; bind passes the same root view here and to swipeRefresh.
     */
    @NonNull
    private final SwipeRefreshLayout rootView;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(
            @NonNull SwipeRefreshLayout rootView,
            @NonNull Button browserButton,
            @NonNull TextView errorMessage,
            @NonNull LinearLayout errorPanel,
            @NonNull TextView errorTitle,
            @NonNull ProgressBar progressBar,
            @NonNull Button retryButton,
            @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.browserButton = browserButton;
        this.errorMessage = errorMessage;
        this.errorPanel = errorPanel;
        this.errorTitle = errorTitle;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @Override
    @NonNull
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the returned tree stands alone until the caller
        // puts it in a window, for example with setContentView.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated unattached, so the returned root is the layout's own root
        // and not the parent. When attachToParent is true, the parent must be non-null or the
        // addView call below fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Views are checked in this order, and the first missing one ends bind through missingId,
        // so later IDs are never looked up.
        int id = R.id.browserButton;
        Button browserButton = ViewBindings.findChildViewById(rootView, id);
        if (browserButton == null) {
            return missingId(rootView, id);
        }

        id = R.id.errorMessage;
        TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
        if (errorMessage == null) {
            return missingId(rootView, id);
        }

        id = R.id.errorPanel;
        LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
        if (errorPanel == null) {
            return missingId(rootView, id);
        }

        id = R.id.errorTitle;
        TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
        if (errorTitle == null) {
            return missingId(rootView, id);
        }

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            return missingId(rootView, id);
        }

        id = R.id.retryButton;
        Button retryButton = ViewBindings.findChildViewById(rootView, id);
        if (retryButton == null) {
            return missingId(rootView, id);
        }

        // The refresh layout is the root itself, so it is cast rather than searched for. A root of
        // any other type fails here with a ClassCastException.
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            return missingId(rootView, id);
        }

        return new ActivityMainBinding(
                (SwipeRefreshLayout) rootView,
                browserButton,
                errorMessage,
                errorPanel,
                errorTitle,
                progressBar,
                retryButton,
                swipeRefresh,
                webView);
    }

    @NonNull
    private static ActivityMainBinding missingId(@NonNull View view, int id) {
        // Turns the numeric ID into its resource name for the message. The binding return type
        // lets callers write return missingId(...), but the method only ever throws.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
