/*
 * Wraps the one-view layout for a terminal line: both inflate overloads build the view and pass it
 * to bind, which casts the root to TextView and keeps it as both the root and lineText.
 */
package com.gardaza.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.gardaza.app.R;

public final class ItemTerminalLineBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView lineText;

  private ItemTerminalLineBinding(@NonNull TextView rootView, @NonNull TextView lineText) {
    this.rootView = rootView;
    this.lineText = lineText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTerminalLineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTerminalLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its layout params apply to the new view; attaching happens
    // separately below when requested.
    View root = inflater.inflate(R.layout.item_terminal_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTerminalLineBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout's root is itself the text view, so lineText and rootView hold the same object.
    TextView lineText = (TextView) rootView;

    return new ItemTerminalLineBinding((TextView) rootView, lineText);
  }
}
