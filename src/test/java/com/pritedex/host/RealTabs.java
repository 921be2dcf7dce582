package com.pritedex.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host setting (robolectric.properties): Robolectric's own shadows of TabHost, TabSpec, TabActivity
 * and ActivityGroup keep tabs in a list and start no tab content. These shadows replace them and
 * implement nothing, so the framework's tab classes run. The framework's LocalActivityManager
 * launches through an ActivityThread that Robolectric doesn't have: Local starts each tab's activity
 * with an ActivityController instead, as a child of the tab host, and moves it through the
 * lifecycle the tab host dispatches.
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Local {

		// A tab's states: created, stopped, started, resumed. The host's state is one of the last three.
		private static final int CREATED = 0, STOPPED = 1, STARTED = 2, RESUMED = 3;

		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private final Map<String, Integer> states = new LinkedHashMap<String, Integer>();
		private String current;
		private int state = STOPPED;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = children.get(id);
			if (c == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				c = Robolectric.buildActivity(type, intent);
				ReflectionHelpers.setField(c.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				c.create();
				children.put(id, c);
				states.put(id, CREATED);
			}
			if (current != null && !current.equals(id)) {
				moveTo(current, Math.min(state, STARTED));
			}
			current = id;
			moveTo(id, state);
			return c.get().getWindow();
		}

		private void moveTo(String id, int target) {
			ActivityController<? extends Activity> c = children.get(id);
			int now = states.get(id);
			if (target >= STARTED && now < STARTED) {
				if (now == STOPPED) {
					c.restart();
				} else {
					c.start();
				}
			}
			if (target == RESUMED && now < RESUMED) {
				c.resume();
			}
			if (target < RESUMED && now == RESUMED) {
				c.pause();
			}
			if (target == STOPPED && now >= STARTED) {
				c.stop();
			}
			states.put(id, target == STOPPED && now < STARTED ? now : target);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : children.get(current).get();
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			state = RESUMED;
			if (current != null) {
				moveTo(current, RESUMED);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			state = STARTED;
			if (current != null) {
				moveTo(current, STARTED);
			}
		}

		@Implementation
		protected void dispatchStop() {
			state = STOPPED;
			for (String id : children.keySet()) {
				moveTo(id, STOPPED);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : children.values()) {
				c.destroy();
			}
			children.clear();
		}
	}
}
