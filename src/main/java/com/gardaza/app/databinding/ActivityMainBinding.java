/*
 * Gathers the main screen's views into one object with a typed, final reference to each, so
 * callers never look views up by id themselves. Either inflate method inflates the activity_main
 * layout and hands its root to bind, which looks up each required child by id in a fixed order. If
 * any child is missing, bind stops and throws an exception naming that id, so a binding is only
 * built when every view was found. The root must itself be a FrameLayout, and it is stored twice:
 * as the value getRoot returns and as the rootLayout field.
 */
package com.gardaza.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardaza.app.R;

/**
 * Instances come only from bind, because the constructor is private; holding one means every view
 * reference below was found.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot; when built by bind it is the same object as rootLayout.
     */
    private final FrameLayout rootView;

    public final TextView gestureHints;
    public final TextView keyboardInput;
    public final TextView micStatus;
    /**
     * Not found by a child lookup: bind casts the root view itself into this field.
     */
    public final FrameLayout rootLayout;

    public final TextView settingConnection;

    public final TextView settingCwd;

    public final TextView settingExtra1;
    public final TextView settingExtra2;

    public final TextView settingModel;

    public final TextView settingSession;

    /**
     * Typed as a LinearLayout container rather than a TextView, unlike most of the setting fields
     * around it.
     */
    public final LinearLayout settingsOverlay;

    public final TextView settingsTitle;

    public final TextView statusText;

    /**
     * Typed as the RecyclerView widget, so callers can attach an adapter and layout manager
     * without casting.
     */
    public final RecyclerView terminalRecycler;

    public final ImageView titleLogo;

    /**
     * Stores the references as given, with no null checks; bind has already screened each argument
     * for null.
     */
    private ActivityMainBinding(FrameLayout rootView, TextView gestureHints, TextView keyboardInput, TextView micStatus, FrameLayout rootLayout, TextView settingConnection, TextView settingCwd, TextView settingExtra1, TextView settingExtra2, TextView settingModel, TextView settingSession, LinearLayout settingsOverlay, TextView settingsTitle, TextView statusText, RecyclerView terminalRecycler, ImageView titleLogo) {
        this.rootView = rootView;
        this.gestureHints = gestureHints;
        this.keyboardInput = keyboardInput;
        this.micStatus = micStatus;
        this.rootLayout = rootLayout;
        this.settingConnection = settingConnection;
        this.settingCwd = settingCwd;
        this.settingExtra1 = settingExtra1;
        this.settingExtra2 = settingExtra2;
        this.settingModel = settingModel;
        this.settingSession = settingSession;
        this.settingsOverlay = settingsOverlay;
        this.settingsTitle = settingsTitle;
        this.statusText = statusText;
        this.terminalRecycler = terminalRecycler;
        this.titleLogo = titleLogo;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Uses a null parent and no attach, so the layout's root gets no layout params from a parent
     * and the caller must add getRoot to a view tree itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always passes false to the inflater and attaches below with addView instead, so the root
        // view is what gets bound. When attachToParent is true, parent must be non-null or addView
        // fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // The id variable always holds the id being looked up. If a lookup fails, the throw at the
        // end reads it to name the missing view. For example, a layout without settingCwd leaves
        // id equal to R.id.settingCwd when the chain falls through.
        int id = R.id.gestureHints;
        TextView gestureHints = ViewBindings.findChildViewById(rootView, id);
        if (gestureHints != null) {
            id = R.id.keyboardInput;
            TextView keyboardInput = ViewBindings.findChildViewById(rootView, id);
            if (keyboardInput != null) {
                id = R.id.micStatus;
                TextView micStatus = ViewBindings.findChildViewById(rootView, id);
                if (micStatus != null) {
                    // A root that is not a FrameLayout fails this cast with ClassCastException
                    // before the later lookups run.
                    FrameLayout rootLayout = (FrameLayout) rootView;
                    id = R.id.settingConnection;
                    TextView settingConnection = ViewBindings.findChildViewById(rootView, id);
                    if (settingConnection != null) {
                        id = R.id.settingCwd;
                        TextView settingCwd = ViewBindings.findChildViewById(rootView, id);
                        if (settingCwd != null) {
                            id = R.id.settingExtra1;
                            TextView settingExtra1 = ViewBindings.findChildViewById(rootView, id);
                            if (settingExtra1 != null) {
                                id = R.id.settingExtra2;
                                TextView settingExtra2 = ViewBindings.findChildViewById(rootView, id);
                                if (settingExtra2 != null) {
                                    id = R.id.settingModel;
                                    TextView settingModel = ViewBindings.findChildViewById(rootView, id);
                                    if (settingModel != null) {
                                        id = R.id.settingSession;
                                        TextView settingSession = ViewBindings.findChildViewById(rootView, id);
                                        if (settingSession != null) {
                                            id = R.id.settingsOverlay;
                                            // The lookup is generic, and its type comes from this
                                            // assignment. A view with this id but of another class
                                            // would fail the cast here rather than return null.
                                            LinearLayout settingsOverlay = ViewBindings.findChildViewById(rootView, id);
                                            if (settingsOverlay != null) {
                                                id = R.id.settingsTitle;
                                                TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
                                                if (settingsTitle != null) {
                                                    id = R.id.statusText;
                                                    TextView statusText = ViewBindings.findChildViewById(rootView, id);
                                                    if (statusText != null) {
                                                        id = R.id.terminalRecycler;
                                                        RecyclerView terminalRecycler = ViewBindings.findChildViewById(rootView, id);
                                                        if (terminalRecycler != null) {
                                                            id = R.id.titleLogo;
                                                            ImageView titleLogo = ViewBindings.findChildViewById(rootView, id);
                                                            if (titleLogo != null) {
                                                                // Reached only when all fourteen lookups returned
                                                                // non-null views.
                                                                return new ActivityMainBinding((FrameLayout) rootView, gestureHints, keyboardInput, micStatus, rootLayout, settingConnection, settingCwd, settingExtra1, settingExtra2, settingModel, settingSession, settingsOverlay, settingsTitle, statusText, terminalRecycler, titleLogo);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any null lookup falls through to here. getResourceName turns the saved numeric id into
        // its package:type/name form for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
