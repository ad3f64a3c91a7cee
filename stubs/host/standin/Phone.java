// Stand-in for the phone: the device and Robolectric as the app's host. It launches an activity, follows the
// activities the app starts and finishes, and drives it by commands; see PhoneRun for the start command.
package standin;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class Phone {
	/** The activities on the stack, the top last; each with the request code it was started for. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	/** Intents the app sent to activities outside it (dialer, image chooser), the newest last. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private Activity outsideCaller;
	private int outsideRequest = -1;
	private int logShown;
	private int toastShown;
	private int sentShown;
	private String clipShown;
	/** What the phone says of the last command (a disabled view, no dialog), printed once with the screen. */
	private final StringBuilder note = new StringBuilder();

	public Phone(Class<? extends Activity> launcher) {
		Device.setUp();
		push(Robolectric.buildActivity(launcher, new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), launcher)), -1);
		settle(300);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void push(ActivityController<? extends Activity> controller, int requestCode) {
		ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (covered != null) {
			covered.pause();
		}
		turn(controller.get());
		controller.setup();
		if (covered != null) {
			covered.stop();
			// A screen started with NO_HISTORY leaves the stack once another covers it.
			if ((covered.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
				covered.get().finish();
				covered.destroy();
				requestCodes.remove(stack.indexOf(covered));
				stack.remove(covered);
			}
		}
		stack.add(controller);
		requestCodes.add(requestCode);
	}

	/** Runs the main looper and follows started and finished activities for at least ms, until quiet or 2 s more. */
	public void settle(long ms) {
		long start = System.currentTimeMillis();
		while (true) {
			step();
			long spent = System.currentTimeMillis() - start;
			if (spent >= ms && (!busy() || spent >= ms + 2000)) {
				return;
			}
			sleep(40);
		}
	}

	/** Runs the main looper until the condition holds, for at most timeoutMs; false if it never does. */
	public boolean until(java.util.function.BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(40);
		}
		return false;
	}

	private void step() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		Activity top = top();
		if (top != null) {
			Device.surfaces(top);
		}
		follow();
	}

	private void follow() {
		while (true) {
			Activity top = top();
			if (top == null) {
				return;
			}
			ShadowActivity.IntentForResult started = Shadows.shadowOf(top).getNextStartedActivityForResult();
			if (started != null) {
				Intent intent = started.intent;
				ComponentName component = intent.getComponent();
				Class<? extends Activity> cls = component == null ? null : appClass(component.getClassName());
				if (cls == null) {
					outside.add(intent);
					outsideCaller = top;
					outsideRequest = started.requestCode;
				} else {
					// Every app activity that is started is pushed as a new entry, because launch
					// modes and flags such as FLAG_ACTIVITY_CLEAR_TOP or SINGLE_TOP are not
					// applied; push() honours only NO_HISTORY. On Android those flags can reuse or
					// clear activities already on the stack.
					push(Robolectric.buildActivity(cls, intent), started.requestCode);
				}
				continue;
			}
			if (top.isFinishing()) {
				finishTop();
				continue;
			}
			return;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> appClass(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		done.pause();
		Activity finished = done.get();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
			if (requestCode >= 0) {
				ShadowActivity shadow = Shadows.shadowOf(finished);
				Shadows.shadowOf(back.get()).receiveResult(new Intent().setComponent(finished.getComponentName()),
						shadow.getResultCode(), shadow.getResultIntent());
			}
			back.restart().resume();
			if (turn(back.get())) {
				back.configurationChange().visible();
			}
		}
		done.stop().destroy();
	}

	/** Turns the screen to the orientation the manifest asks for the activity (portrait unless landscape); true if it turned. */
	private static boolean turn(Activity activity) {
		int asked;
		try {
			asked = activity.getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(),
					activity.getClass()), 0).screenOrientation;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			asked = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		// Only LANDSCAPE and SENSOR_LANDSCAPE turn the screen sideways here. REVERSE_LANDSCAPE and
		// USER_LANDSCAPE are shown in portrait, unlike Android, which shows them sideways.
		boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		boolean now = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (land == now) {
			return false;
		}
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		return true;
	}

	private final java.util.Map<Thread, Long> waiting = new java.util.HashMap<Thread, Long>();

	/** True while an app thread has waited on the network for less than a second (longer is a long poll). */
	private boolean busy() {
		long now = System.currentTimeMillis();
		java.util.Map<Thread, Long> still = new java.util.HashMap<Thread, Long>();
		boolean busy = false;
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			boolean app = false;
			boolean net = false;
			for (StackTraceElement e : thread.getValue()) {
				app |= e.getClassName().startsWith("com.example.httpbase");
				net |= e.getClassName().startsWith("java.net") || e.getClassName().startsWith("sun.nio") || e.getClassName().startsWith("org.apache.http");
			}
			if (app && net) {
				Long since = waiting.containsKey(thread.getKey()) ? waiting.get(thread.getKey()) : now;
				still.put(thread.getKey(), since);
				busy |= now - since < 1000;
			}
		}
		waiting.clear();
		waiting.putAll(still);
		return busy;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The view of that id name (or failing that, of that visible text) in the showing dialog or the top activity. */
	public View view(String name) {
		return view(name, 0);
	}

	/** The index-th such view, in the order they are laid out (rows of a list each hold their own). */
	public View view(String name, int index) {
		List<View> found = new ArrayList<View>();
		Dialog dialog = dialog();
		if (dialog != null) {
			find(dialog.getWindow().getDecorView(), name, found);
		}
		if (found.isEmpty() && top() != null) {
			find(top().getWindow().getDecorView(), name, found);
		}
		if (found.size() <= index) {
			throw new IllegalArgumentException("no view " + name + (index > 0 ? " " + index : ""));
		}
		return found.get(index);
	}

	private static void find(View view, String name, List<View> found) {
		int id = view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
		boolean named = id != 0 ? view.getId() == id
				: view instanceof TextView && view.isShown() && name.equals(((TextView) view).getText().toString());
		if (named) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), name, found);
			}
		}
	}

	public void tap(String name) {
		tap(name, 0);
	}

	/** A tap: a touch for a view that listens to touches, a click otherwise. */
	public void tap(String name, int index) {
		View view = view(name, index);
		if (!view.isEnabled()) {
			note.append(name).append(" is disabled: nothing clicked\n");
			return;
		}
		View.OnTouchListener touch = Shadows.shadowOf(view).getOnTouchListener();
		if (touch != null) {
			long now = android.os.SystemClock.uptimeMillis();
			// The events go straight to the listener, not through dispatchTouchEvent, and its
			// return value is ignored. On Android a listener returning false lets the view handle
			// the touch and click, but here a view with a touch listener is never clicked.
			touch.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			touch.onTouch(view, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		} else {
			view.performClick();
		}
		settle(200);
	}

	/**
	 * The text is set in one call, with no focus, key events or input method, whereas typing on
	 * Android goes through key events or the input method.
	 */
	public void type(String name, String text) {
		((TextView) view(name)).setText(text);
		settle(100);
	}

	/** Taps row n of a list. */
	public void item(String name, int n) {
		AdapterView<?> list = (AdapterView<?>) view(name);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// The row is built new by the adapter rather than being the one the list shows.
		// performItemClick checks neither the list's enabled state nor whether row n is on screen,
		// which a finger on Android would need.
		View row = adapter.getView(n, null, (ViewGroup) list);
		list.performItemClick(row, n, adapter.getItemId(n));
		settle(200);
	}

	public void dialog(String which) {
		AlertDialog dialog = (AlertDialog) dialog();
		if (dialog == null) {
			note.append("no dialog\n");
			return;
		}
		int button = "positive".equals(which) ? AlertDialog.BUTTON_POSITIVE
				: "negative".equals(which) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		dialog.getButton(button).performClick();
		settle(200);
	}

	/** Answers the image chooser the app opened with that file. */
	public void pick(File file) {
		Intent data = file == null ? null : new Intent().setData(Uri.fromFile(file));
		Intent request = outside.isEmpty() ? new Intent() : outside.remove(outside.size() - 1);
		Shadows.shadowOf(outsideCaller).receiveResult(request, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		settle(300);
	}

	public void back() {
		Dialog dialog = dialog();
		if (!outside.isEmpty() && outsideRequest >= 0) {
			pick(null);
			return;
		} else if (!outside.isEmpty()) {
			outside.remove(outside.size() - 1);
		} else if (dialog != null) {
			dialog.onBackPressed();
		} else {
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle(200);
	}

	public Dialog dialog() {
		// Only the latest dialog counts. If it was dismissed while an earlier one still shows,
		// this gives null even though a dialog is on screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A PNG of the top activity's window. */
	public void shot(File file) throws java.io.IOException {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * The screen as text: the activity, each visible text, button and field with its id, the dialog; then what
	 * happened since the last screen: each toast shown, each request sent to WeChat, the clipboard's new text.
	 */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity top = top();
		out.append("== ").append(top == null ? "(no activity)" : top.getClass().getName()).append('\n');
		if (top != null) {
			print(top.getWindow().getDecorView(), out, "  ");
		}
		for (Intent intent : outside) {
			out.append("outside: ").append(intent).append(intent.getData() != null ? " " + intent.getData() : "").append('\n');
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog: ");
			if (dialog instanceof ProgressDialog) {
				out.append("(progress)");
			}
			out.append('\n');
			print(dialog.getWindow().getDecorView(), out, "  ");
		}
		if (ShadowPhoneGLSurfaceView.renders > 0) {
			out.append("video: ").append(ShadowPhoneGLSurfaceView.renders).append(" frames received\n");
		}
		List<Toast> toasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastShown < toasts.size(); toastShown++) {
			out.append("toast: ").append((String) ReflectionHelpers.getField(Shadows.shadowOf(toasts.get(toastShown)), "text")).append('\n');
		}
		for (; sentShown < WXAPIFactory.SENT.size(); sentShown++) {
			out.append("wechat: ").append(describe(WXAPIFactory.SENT.get(sentShown))).append('\n');
		}
		ClipData clip = ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		String clipText = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
		if (clipText != null && !clipText.equals(clipShown)) {
			out.append("clipboard: ").append(clipText).append('\n');
		}
		clipShown = clipText;
		out.append(note);
		note.setLength(0);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (int i = Math.max(logShown, logs.size() - 3); i < logs.size(); i++) {
			if (logs.get(i).type == Log.ERROR && logs.get(i).throwable == null) {
				out.append("log: ").append(logs.get(i).tag).append(": ").append(logs.get(i).msg).append('\n');
			}
		}
		logShown = logs.size();
		return out.toString();
	}

	/** A request sent to the WeChat stand-in, as a line. */
	private static String describe(BaseReq req) {
		if (req instanceof SendAuth.Req) {
			return "sign-in scope=" + ((SendAuth.Req) req).scope + " state=" + ((SendAuth.Req) req).state;
		} else if (req instanceof SendMessageToWX.Req) {
			SendMessageToWX.Req share = (SendMessageToWX.Req) req;
			WXMediaMessage m = share.message;
			return "share to " + (share.scene == SendMessageToWX.Req.WXSceneTimeline ? "Moments" : "a friend") + ": title="
					+ m.title + " description=" + m.description + " link=" + ((WXWebpageObject) m.mediaObject).webpageUrl
					+ " thumbnail=" + (m.thumbData == null ? 0 : m.thumbData.length) + " bytes";
		}
		PayReq pay = (PayReq) req;
		return "pay appId=" + pay.appId + " package=" + pay.packageValue + " nonce=" + pay.nonceStr + " time=" + pay.timeStamp;
	}

	private static void print(View view, StringBuilder out, String indent) {
		if (!view.isShown()) {
			return;
		}
		String id = "";
		if (view.getId() > 0) {
			try {
				id = view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = "";
			}
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().replace('\n', ' ');
			String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
					? (((CompoundButton) view).isChecked() ? "[x]" : "[ ]") : view instanceof Button ? "button" : "text";
			if (!text.isEmpty() || !id.isEmpty() || view.isClickable()) {
				out.append(indent).append(kind).append(' ').append(id.isEmpty() ? "-" : id).append(": ").append(text);
				if (view instanceof EditText && ((EditText) view).getHint() != null && text.isEmpty()) {
					out.append("(").append(((EditText) view).getHint()).append(")");
				}
				out.append('\n');
			}
		} else if (view instanceof android.webkit.WebView) {
			out.append(indent).append("web page: ").append(((android.webkit.WebView) view).getUrl()).append('\n');
		} else if (view instanceof ImageView && !id.isEmpty()) {
			out.append(indent).append("image ").append(id).append(((ImageView) view).getDrawable() != null ? " (shown)" : "").append('\n');
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			out.append(indent).append("list ").append(id).append(": ").append(list.getAdapter().getCount()).append(" rows\n");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Every row is built from the adapter, so the text lists rows that a real screen
				// would have scrolled out of sight.
				View row = ((ListAdapter) list.getAdapter()).getView(i, null, (ViewGroup) list);
				out.append(indent).append("  row ").append(i).append(":\n");
				printRow(row, out, indent + "    ");
			}
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out, indent);
			}
		}
	}

	private static void printRow(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(indent).append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printRow(((ViewGroup) view).getChildAt(i), out, indent);
			}
		}
	}
}
