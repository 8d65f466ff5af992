/*
 * Holds lifecycle calls until a delegate is present in a. a(Bundle, m) queues each create-side
 * action, merges its bundle into b_3 and calls the abstract a(listener) with d; once a is set,
 * actions run at once. The methods d() through h() forward to a when present, and otherwise trim
 * the queue from its tail by a cutoff. b(Bundle) saves through a, or else copies out the pending
 * b_3. The view method always returns a FrameLayout that, while a is still null, shows the Play
 * services status message and, when a resolution intent exists, a button.
 */
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.internal.aa;

import java.util.LinkedList;

public abstract class DeferredLifecycleHelper {

  /**
   * Null until set outside the code shown; every method checks it to choose between queueing and
   * calling straight through.
   */
  LifecycleDelegate a;

  /**
   * Pending bundle built from every bundle passed while a was null; stays null if all of them were
   * null.
   */
  Bundle b_3;

  /**
   * Created lazily on the first queued action, so it stays null while nothing has been queued.
   */
  LinkedList c;

  /**
   * Built once with this and passed to the abstract a(listener) on every queued action.
   */
  private final OnDelegateCreatedListener d = new f(this);

  /**
   * Subclasses implement this; it is called again for each action queued while a is null, not only
   * the first.
   */
  protected abstract void a(OnDelegateCreatedListener listener);

  // drops queued actions whose state is at or above the given one
  private void a(int state) {
    while (true) {
      // Only the tail is examined, so trimming stops at the first item whose a() is below the
      // cutoff. With values 5, 1, 6 and cutoff 4, only the 6 is removed and the 5 stays.
      if (this.c.isEmpty() || ((m) this.c.getLast()).a() < state)
          break;
      this.c.removeLast();
    }
  }

  /**
   * Until a is set, actions are queued, bundles are merged into b_3 and the listener is passed on
   * each call. Once a is set, the action runs at once, unqueued and without keeping the bundle.
   */
  private void a(Bundle bundle, m action) {
    if (this.a == null) {
      if (this.c == null)
          this.c = new LinkedList();
      this.c.add(action);
      if (bundle != null) {
        if (this.b_3 == null) {
          // The first bundle is cloned, so later changes the caller makes to it do not reach b_3.
          this.b_3 = ((Bundle) bundle.clone());
        } else {
          this.b_3.putAll(bundle);
        }
      }
      a(this.d);
    } else {
      action.b();
    }
  }

  public final LifecycleDelegate a() {
    return this.a;
  }

  public final View a(LayoutInflater inflater, ViewGroup group,
      Bundle savedState) {
    final FrameLayout localView = new FrameLayout(inflater.getContext());
    // The action gets localView, inflater, group and savedState, so it has what it needs to fill
    // the same container that is returned below.
    a(savedState, new i(this, localView, inflater, group, savedState));
    // Checked after the action is handed over, so the fallback view appears only if a is still
    // null.
    if (this.a == null) {
      com.google.android.gms.common.GoogleApiAvailabilityLight availability = com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance();
      Context context = localView.getContext();
      // The status code chooses both texts and the resolution intent, so all three describe the
      // same state.
      int statusCode = availability.isGooglePlayServicesAvailable(context);
      String messageText = aa.c(context, statusCode);
      String buttonText = aa.e(context, statusCode);
      LinearLayout localLinearLayout = new LinearLayout(localView.getContext());
      localLinearLayout.setOrientation(LinearLayout.VERTICAL);
      // -2 is LayoutParams.WRAP_CONTENT.
      localLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
      localView.addView(localLinearLayout);
      TextView localTextView = new TextView(localView.getContext());
      localTextView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
      localTextView.setText(messageText);
      localLinearLayout.addView(localTextView);
      Intent possibleResolution = availability.getErrorResolutionIntent(context, statusCode, null);
      // The message is always shown; the button is added only when a resolution intent exists.
      if (possibleResolution != null) {
        Button localButton = new Button(context);
        localButton.setId(android.R.id.button1);
        localButton.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        localButton.setText(buttonText);
        localLinearLayout.addView(localButton);
        localButton.setOnClickListener(new j(context, possibleResolution));
      }
    }
    return localView;
  }

  public final void a(Activity activity, Bundle paramBundle1, Bundle paramBundle2) {
    // Only the second bundle is merged into b_3; the first one is handed to g alone.
    a(paramBundle2, new g(this, activity, paramBundle1, paramBundle2));
  }

  public final void a(Bundle paramBundle) {
    a(paramBundle, new h(this, paramBundle));
  }

  /**
   * No bundle goes with this action, so b_3 is left as it is.
   */
  public final void b() {
    a(null, new k(this));
  }

  /**
   * Without either a or b_3, paramBundle is not touched; a null paramBundle is read only on the
   * b_3 path.
   */
  public final void b(Bundle paramBundle) {
    if (this.a != null) {
      this.a.b(paramBundle);
    } else if (this.b_3 != null) {
      // Without a, pending state is copied out so it can be restored later. With neither a nor
      // b_3, the bundle is left unchanged.
      paramBundle.putAll(this.b_3);
    }
  }

  public final void d() {
    if (this.a != null) {
      this.a.c();
    } else {
      // Without a, queued actions are trimmed instead. Cutoffs are 5 here, 4 in e(), 2 in f() and
      // 1 in g(); h() does nothing.
      a(5);
    }
  }

  public final void c() {
    // Like b(), this queues an action without a bundle.
    a(null, new l(this));
  }

  public final void e() {
    if (this.a != null) {
      this.a.d();
    } else {
      a(4);
    }
  }

  public final void f() {
    if (this.a != null) {
      this.a.e();
    } else {
      a(2);
    }
  }

  public final void g() {
    if (this.a != null) {
      this.a.f();
    } else {
      a(1);
    }
  }

  /**
   * Unlike d() to g(), this trims nothing from the queue when a is null.
   */
  public final void h() {
    if (this.a != null)
        this.a.g();
  }
}
