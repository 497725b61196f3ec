/*
 * Host stand-in (Robolectric): the system's part of running the app, for the start command and
 * the tests. It starts the manifest's launcher activity and each activity the app asks for,
 * delivers activity results, pumps the main looper while the app's worker threads run, routes
 * keys to the activity in front, and prints or draws what is on the screen. A new process is
 * simulated by putting the app's static fields back as they were before its first start.
 */
package com.qualenor.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AppHost {
	private static final String APP = "com.qualenor";
	private static Map<Field, Object> pristine;

	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final int requestCode;
		boolean resumed;

		Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private final List<Entry> stack = new ArrayList<>();
	private final PrintStream log;
	private final List<Intent> outside = new ArrayList<>();
	private String lastScreen = "";

	private AppHost(PrintStream log) {
		this.log = log;
	}

	/** Starts a new process of the app at its launcher activity; log may be null. */
	public static AppHost launch(PrintStream log) {
		newProcess();
		AppHost host = new AppHost(log);
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		host.start(main, -1, null);
		host.pump();
		return host;
	}

	/** Ends the current process's activities and worker threads; the stored data stays. */
	public void kill() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			close(stack.get(i));
		}
		stack.clear();
		newProcess();
	}

	private static void newProcess() {
		try {
			if (pristine == null) {
				pristine = snapshot();
				return;
			}
			for (Map.Entry<Field, Object> e : pristine.entrySet()) {
				Object old = e.getKey().get(null);
				if (old != null && old.getClass().getSimpleName().equals("ConnectQueue")) {
					old.getClass().getMethod("close").invoke(old);
				}
			}
			for (Map.Entry<Field, Object> e : pristine.entrySet()) {
				e.getKey().set(null, copy(e.getValue()));
			}
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<Field, Object> snapshot() throws IOException, ReflectiveOperationException {
		Map<Field, Object> fields = new LinkedHashMap<>();
		ClassLoader loader = AppHost.class.getClassLoader();
		Path root;
		try {
			root = Paths.get(loader.getResource(APP.replace('.', '/') + "/ZDB.class").toURI())
					.getParent().getParent().getParent();
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
		List<String> names = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(
					root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "")));
		}
		for (String name : names) {
			Class<?> c;
			try {
				c = Class.forName(name, true, loader);
			} catch (Throwable t) {
				continue;
			}
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					fields.put(f, copy(f.get(null)));
				}
			}
		}
		return fields;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object copy(Object value) throws ReflectiveOperationException {
		if (value instanceof Collection) {
			Collection c = (Collection) value.getClass().getDeclaredConstructor().newInstance();
			c.addAll((Collection) value);
			return c;
		}
		if (value instanceof Map) {
			Map m = (Map) value.getClass().getDeclaredConstructor().newInstance();
			m.putAll((Map) value);
			return m;
		}
		return value;
	}

	/** Runs the main looper and the system's part until the app's worker threads are idle. */
	public void pump() {
		long deadline = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean moved = dispatch();
			if (moved || !workersIdle()) {
				quiet = 0;
			} else {
				quiet++;
			}
			try {
				Thread.sleep(moved ? 0 : 15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		show();
	}

	private boolean workersIdle() {
		if (pristine == null) {
			return true;
		}
		try {
			for (Field f : pristine.keySet()) {
				Object q = f.get(null);
				if (q != null && q.getClass().getSimpleName().equals("ConnectQueue")) {
					int state = (Integer) q.getClass().getMethod("getState").invoke(q);
					int queued = (Integer) q.getClass().getMethod("getNumOfDL").invoke(q);
					if (queued > 0 || state == 1) {
						return false;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private boolean dispatch() {
		boolean moved = false;
		if (!stack.isEmpty()) {
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				start(next.intent, next.requestCode, leaf());
				moved = true;
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (e.controller.get().isFinishing() || childFinishing(e.controller.get())) {
				stack.remove(i);
				close(e);
				if (e.requestCode >= 0 && e.caller != null) {
					ShadowActivity finished = shadowOf(e.controller.get());
					shadowOf(e.caller).callOnActivityResult(e.requestCode, finished.getResultCode(),
							finished.getResultIntent());
				}
				moved = true;
			}
		}
		if (!stack.isEmpty() && !stack.get(stack.size() - 1).resumed) {
			Entry e = stack.get(stack.size() - 1);
			e.controller.resume();
			e.resumed = true;
			moved = true;
		}
		return moved;
	}

	/**
	 * A tab's activity that finishes ends its TabActivity, as Activity.finish does through the
	 * parent's finishFromChild; Robolectric's finish only marks the tab's activity.
	 */
	private static boolean childFinishing(Activity a) {
		while (a instanceof TabActivity && (a = ((TabActivity) a).getLocalActivityManager().getCurrentActivity()) != null) {
			if (a.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	private void start(Intent intent, int requestCode, Activity caller) {
		Class<? extends Activity> type;
		try {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(APP)) {
				throw new ClassNotFoundException();
			}
			type = Class.forName(intent.getComponent().getClassName(), true,
					AppHost.class.getClassLoader()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			outside.add(intent);
			if (log != null) {
				log.println("[system] opens outside the app: " + intent);
			}
			return;
		}
		if (!stack.isEmpty()) {
			Entry top = stack.get(stack.size() - 1);
			if (top.resumed) {
				top.controller.pause();
				top.resumed = false;
			}
		}
		Entry e = new Entry(Robolectric.buildActivity(type, intent), caller, requestCode);
		stack.add(e);
		e.controller.setup();
		e.resumed = true;
	}

	private void close(Entry e) {
		if (e.resumed) {
			e.controller.pause();
			e.resumed = false;
		}
		e.controller.stop().destroy();
	}

	/** The activity in front, or null once the app has ended. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The activity the user works in: the front activity, or its current tab's activity. */
	public Activity leaf() {
		Activity a = top();
		while (a instanceof TabActivity && ((TabActivity) a).getLocalActivityManager().getCurrentActivity() != null) {
			a = ((TabActivity) a).getLocalActivityManager().getCurrentActivity();
		}
		return a;
	}

	/** Intents the app sent outside itself (SMS, settings, ...). */
	public List<Intent> outside() {
		return outside;
	}

	/** The dialog on top, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Presses a key on the activity the user works in. */
	public void key(int keyCode) {
		Activity a = leaf();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		pump();
	}

	/** Clicks a view and lets the app react. */
	public void click(View v) {
		v.performClick();
		pump();
	}

	/** Clicks a button of the dialog on top by its text. */
	public void clickDialog(String text) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
					AlertDialog.BUTTON_NEUTRAL }) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && text.equals(b.getText().toString())) {
					b.performClick();
					pump();
					return;
				}
			}
			CharSequence[] items = ((AlertDialog) d).getListView() == null ? null
					: shadowOf((AlertDialog) d).getItems();
			for (int i = 0; items != null && i < items.length; i++) {
				if (text.equals(items[i].toString())) {
					shadowOf((AlertDialog) d).clickOnItem(i);
					pump();
					return;
				}
			}
		}
		shadowOf(d).clickOnText(text);
		pump();
	}

	/** What the screen shows: activity, title, visible texts and the dialog on top. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity top = top();
		if (top == null) {
			return "(the app has ended)";
		}
		sb.append("== ").append(top.getClass().getSimpleName());
		if (leaf() != top) {
			sb.append(" / ").append(leaf().getClass().getSimpleName());
		}
		sb.append(" [").append(top.getTitle()).append("]\n   ");
		texts(top.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null) {
			sb.append("\n   dialog:");
			if (d instanceof AlertDialog) {
				ShadowAlertDialog s = shadowOf((AlertDialog) d);
				sb.append(" title=\"").append(s.getTitle()).append('"');
				if (s.getMessage() != null) {
					sb.append(" message=\"").append(s.getMessage()).append('"');
				}
				if (((AlertDialog) d).getListView() != null) {
					sb.append(" items=").append(java.util.Arrays.toString(s.getItems()));
				}
			}
			sb.append("\n   ");
			texts(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private void show() {
		if (log == null) {
			return;
		}
		String s = screen();
		if (!s.equals(lastScreen)) {
			log.println(s);
			lastScreen = s;
		}
	}

	/** Draws the front activity, and the dialog on top of it, into a PNG file. */
	public void savePng(File file) throws IOException {
		Activity top = top();
		if (top == null) {
			return;
		}
		View decor = top.getWindow().getDecorView();
		int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		decor.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			canvas.save();
			canvas.translate((w - dv.getMeasuredWidth()) / 2f, (h - dv.getMeasuredHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
