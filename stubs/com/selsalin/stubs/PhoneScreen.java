package com.selsalin.stubs;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Part of the phone example (Robolectric as the Android host, see Phone): what the user sees of one
 * window. It walks the visible views of a window, prints them one a line (id name, class, text,
 * checked / disabled) and finds the one a command names by id name or visible text. Rows of lists
 * are listed from their adapter, so that rows below the fold can be named without scrolling.
 */
class PhoneScreen {

	/** One visible view (or the start of a list row); inside a list also its list, row position and row view. */
	static class Item {
		final View view;
		final int depth;
		final AdapterView<?> list;
		final int pos;
		final View row;
		boolean rowStart;

		Item(View view, int depth, AdapterView<?> list, int pos, View row) {
			this.view = view;
			this.depth = depth;
			this.list = list;
			this.pos = pos;
			this.row = row;
		}
	}

	/** The visible views under root, in drawing order. */
	static List<Item> walk(View root) {
		List<Item> out = new ArrayList<Item>();
		if (root != null)
			walk(root, 0, out, null, -1, null);
		return out;
	}

	private static void walk(View v, int depth, List<Item> out, AdapterView<?> list, int pos, View row) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Leaves with an id or text, and the containers the user can tap or scroll through.
		boolean shown = v instanceof ViewGroup
				? v.isClickable() || v.isLongClickable() || v.hasOnClickListeners() || v instanceof AdapterView || v instanceof WebView
				: v.getId() != View.NO_ID || v instanceof Checkable || v instanceof EditText
						|| (v instanceof TextView && ((TextView) v).getText().length() > 0);
		if (shown)
			out.add(new Item(v, depth, list, pos, row));
		int d = shown ? depth + 1 : depth;
		if (v instanceof Spinner)
			return;
		if (v instanceof AdapterView) {
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter a = av.getAdapter();
			int first = av.getFirstVisiblePosition();
			for (int p = 0; a != null && p < a.getCount(); p++) {
				View r = p >= first && p - first < av.getChildCount() ? av.getChildAt(p - first) : null;
				if (r == null)
					r = a.getView(p, null, av);
				Item start = new Item(r, d, av, p, r);
				start.rowStart = true;
				out.add(start);
				walk(r, d + 1, out, av, p, r);
			}
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				walk(g.getChildAt(i), d, out, list, pos, row);
		}
	}

	static String idName(View v) {
		if (v.getId() == View.NO_ID)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The text the user reads on v (null when none). */
	static String text(View v) {
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText();
			if (s == null)
				return null;
			if (t.getTransformationMethod() instanceof PasswordTransformationMethod)
				return "\u2022".repeat(s.length());
			return s.toString();
		}
		if (v instanceof ImageView && v.getContentDescription() != null)
			return v.getContentDescription().toString();
		return null;
	}

	/** The line printed for one item. */
	static String line(Item it) {
		View v = it.view;
		StringBuilder b = new StringBuilder("  ");
		for (int i = 0; i < it.depth; i++)
			b.append("  ");
		if (it.rowStart) {
			b.append("row ").append(it.pos).append(':');
			return b.toString();
		}
		String id = idName(v);
		b.append(v.getClass().getSimpleName());
		if (id != null)
			b.append('#').append(id);
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			Object sel = s.getSelectedItem();
			b.append(" \"").append(sel == null ? "" : choiceText(s, s.getSelectedItemPosition())).append('"');
			b.append(" choices:");
			for (int p = 0; s.getAdapter() != null && p < s.getAdapter().getCount(); p++)
				b.append(p == 0 ? " " : " | ").append(choiceText(s, p));
		} else {
			String t = text(v);
			if (t != null)
				b.append(" \"").append(t.replace("\n", "\\n")).append('"');
			if (v instanceof TextView && ((TextView) v).getText().length() == 0 && ((TextView) v).getHint() != null)
				b.append(" hint \"").append(((TextView) v).getHint()).append('"');
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			int res = Shadows.shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			if (res > 0)
				b.append(" <").append(v.getResources().getResourceEntryName(res)).append('>');
		}
		if (v instanceof WebView)
			b.append(" <").append(((WebView) v).getUrl()).append('>');
		if (v instanceof Checkable)
			b.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		if (!v.isEnabled())
			b.append(" (disabled)");
		return b.toString();
	}

	/** The text of a spinner's choice, as its adapter draws it. */
	static String choiceText(Spinner s, int p) {
		View v = s.getAdapter().getView(p, null, s);
		for (Item it : walk(v)) {
			String t = text(it.view);
			if (t != null && t.length() > 0)
				return t;
		}
		Object o = s.getAdapter().getItem(p);
		return String.valueOf(o);
	}

	/** The item named by x: its id name, else its text (case ignored); X#N the N-th of them (from 1); null when none. */
	static Item find(List<Item> items, String x) {
		for (Item it : items)
			if (!it.rowStart && x.equals(idName(it.view)))
				return it;
		for (Item it : items) {
			String t = it.rowStart ? null : text(it.view);
			if (t != null && t.trim().equalsIgnoreCase(x.trim()))
				return it;
		}
		for (Item it : items) {
			if (!it.rowStart && it.view instanceof TextView && ((TextView) it.view).getText().length() == 0) {
				CharSequence h = ((TextView) it.view).getHint();
				if (h != null && h.toString().trim().equalsIgnoreCase(x.trim()))
					return it;
			}
		}
		for (Item it : items) // a view with neither id nor text (a dialog's bare EditText): its class name
			if (!it.rowStart && it.view.getClass().getSimpleName().equals(x))
				return it;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)#(\\d{1,4})").matcher(x.trim());
		if (!m.matches())
			return null;
		// X#N (rows of the same title): the first N-1 items named X are passed over
		List<Item> rest = new ArrayList<Item>(items);
		for (int n = Integer.parseInt(m.group(2)); n > 1 && rest.remove(find(rest, m.group(1))); n--)
			;
		return find(rest, m.group(1));
	}

	/** The choice of a spinner named by x, as {spinner item, position}; null when none. */
	static Object[] findChoice(List<Item> items, String x) {
		for (Item it : items) {
			if (!(it.view instanceof Spinner))
				continue;
			Spinner s = (Spinner) it.view;
			for (int p = 0; s.getAdapter() != null && p < s.getAdapter().getCount(); p++)
				if (choiceText(s, p).trim().equalsIgnoreCase(x.trim()))
					return new Object[] { it, p };
		}
		return null;
	}

	/**
	 * A tap on the item: a spinner is left alone (its choices are chosen by name); in a list, the
	 * nearest clickable view inside the row takes it, else the list's item click; elsewhere the
	 * nearest clickable view from the item up. Returns what happened, for the log.
	 */
	static String tap(Item it, boolean longTap) {
		View v = it.view;
		if (!v.isEnabled())
			return "disabled";
		if (v instanceof Spinner)
			return "a spinner: tap one of its choices, or type SPINNER CHOICE";
		if (!longTap && !v.isClickable() && !v.isLongClickable() && touch(v))
			return null;
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (it.list != null && c == it.list)
				break;
			if (longTap ? c.isLongClickable() : (c.isClickable() || c.hasOnClickListeners())) {
				if (!c.isEnabled())
					return "disabled";
				boolean done = longTap ? c.performLongClick() : c.performClick();
				return done ? null : "nothing happens";
			}
			if (it.list != null && c == it.row)
				break;
		}
		if (it.list != null) {
			AdapterView<?> av = it.list;
			if (!av.isEnabled() || (av.getAdapter() instanceof ListAdapter && !((ListAdapter) av.getAdapter()).isEnabled(it.pos)))
				return "disabled";
			long id = av.getAdapter().getItemId(it.pos);
			if (longTap) {
				AdapterView.OnItemLongClickListener l = av.getOnItemLongClickListener();
				return l != null && l.onItemLongClick(av, it.row, it.pos, id) ? null : "nothing happens";
			}
			return av.performItemClick(it.row, it.pos, id) ? null : "nothing happens";
		}
		return "nothing happens";
	}

	/**
	 * The finger goes down on a view that is not clickable: its touch listener (if any) sees the
	 * down; only when the view takes it does the gesture end there (up), else it goes on to the
	 * parents as in Android.
	 */
	private static boolean touch(View v) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		boolean taken = v.dispatchTouchEvent(down);
		down.recycle();
		if (taken) {
			MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
			v.dispatchTouchEvent(up);
			up.recycle();
		}
		return taken;
	}

	/** The activity a context belongs to (through wrappers), null for another context. */
	static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity)
				return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/** Whether a dialog is on the front screen: it belongs to front (or one of its embedded activities) or to no activity. */
	static boolean onFront(Dialog d, Activity front) {
		for (Activity a = activityOf(d.getContext()); a != null; a = a.getParent())
			if (a == front)
				return true;
		return activityOf(d.getContext()) == null;
	}
}
