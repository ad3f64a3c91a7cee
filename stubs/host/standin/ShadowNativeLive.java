// Stand-in for the streaming libraries behind NativeLive (dynload, stlport_shared, jingle, WeaverVideoCodec,
// DortarixLive) and their streaming servers, which cannot be had here: a Robolectric shadow whose methods do
// the natives' work. The relay is a spool folder under the system temporary folder, so a phone in another
// process can watch what this one publishes. Frames go on as they were pushed; no codec is rebuilt. Events
// reach LiveObs.onEvent from the stand-in's own threads, as the library's callbacks would.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.dortarix.vinnylive.LiveObs;
import com.dortarix.vinnylive.NativeLive;

@Implements(NativeLive.class)
public class ShadowNativeLive {
	static final File RELAY = new File(System.getProperty("java.io.tmpdir"), "nativelive-relay");
	private static final long SEGMENT_BYTES = 16L << 20;
	private static int width = 640;
	private static int height = 480;
	/** The parameters last accepted (the library keeps them for its encoder). */
	public static volatile String params;
	private static Publisher publisher;
	private static Receiver receiver;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void SetLowDelay() {
	}

	@Implementation
	protected static int AddObs() {
		return 0;
	}

	/** Negative for parameters that are unreadable or lack a positive width, height or frame rate. */
	@Implementation
	protected static int SetParam(String param) {
		try {
			JSONObject json = new JSONObject(param);
			int w = json.optInt("width");
			int h = json.optInt("height");
			if (w <= 0 || h <= 0 || json.optInt("frame_rate") <= 0) {
				return -1;
			}
			width = w;
			height = h;
			params = param;
			return 0;
		} catch (JSONException | NullPointerException e) {
			return -1;
		}
	}

	@Implementation
	protected static synchronized int StartPublish(String address, String token) {
		if (address == null || address.isEmpty()) {
			return -1;
		}
		StopPublish();
		publisher = new Publisher(new File(RELAY, address));
		later(LiveObs.OK_PublishConnect, "publish " + address);
		return 0;
	}

	@Implementation
	protected static synchronized int StopPublish() {
		if (publisher != null) {
			publisher.close();
			publisher = null;
		}
		return 0;
	}

	@Implementation
	protected static synchronized int PushVideoData(byte[] data, int rotate, long ts) {
		return push('V', data, data.length, rotate, ts);
	}

	@Implementation
	protected static synchronized int PushAudioData(byte[] data, int len) {
		return push('A', data, len, 0, System.currentTimeMillis());
	}

	private static int push(char kind, byte[] data, int len, int rotate, long ts) {
		if (publisher == null) {
			return -1;
		}
		return publisher.write(kind, data, len, rotate, ts) ? 0 : -1;
	}

	/** Watches address: every frame published for it from now on, or ERROR_WatchConnect when nobody publishes it. */
	@Implementation
	protected static synchronized int StartRecv(String address) {
		StopRecv();
		receiver = new Receiver(new File(RELAY, address));
		receiver.start();
		return 0;
	}

	@Implementation
	protected static synchronized int StopRecv() {
		if (receiver != null) {
			receiver.running = false;
			receiver = null;
		}
		return 0;
	}

	private static void later(final int event, final String value) {
		new Thread("nativelive-event") {
			@Override
			public void run() {
				LiveObs.onEvent(event, value);
			}
		}.start();
	}

	/** Appends frames to numbered segment files while a "live" marker exists. */
	static class Publisher {
		private final File dir;
		private final File live;
		private int segment;
		private DataOutputStream out;
		private long segmentBytes;
		private long speedBytes;
		private long speedSince = System.currentTimeMillis();

		Publisher(File dir) {
			this.dir = dir;
			this.live = new File(dir, "live");
			dir.mkdirs();
			File[] old = dir.listFiles();
			for (File f : old == null ? new File[0] : old) {
				f.delete();
			}
			open();
			try {
				live.createNewFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		private void open() {
			try {
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, "seg-" + segment))));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			segmentBytes = 0;
		}

		boolean write(char kind, byte[] data, int len, int rotate, long ts) {
			try {
				out.writeByte(kind);
				out.writeInt(len);
				out.writeInt(rotate);
				out.writeLong(ts);
				out.writeInt(width);
				out.writeInt(height);
				out.write(data, 0, len);
				out.flush();
				segmentBytes += len;
				if (segmentBytes > SEGMENT_BYTES) {
					out.close();
					segment++;
					open();
					new File(dir, "seg-" + (segment - 2)).delete();
				}
			} catch (IOException e) {
				return false;
			}
			speedBytes += len;
			long now = System.currentTimeMillis();
			if (now - speedSince >= 1000) {
				LiveObs.onEvent(LiveObs.INFO_Speed_Upload, String.valueOf(speedBytes * 8 / (now - speedSince)));
				speedBytes = 0;
				speedSince = now;
			}
			return true;
		}

		void close() {
			live.delete();
			try {
				out.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	/** Follows a publisher's segments from their current end and hands each frame to LiveObs. */
	static class Receiver extends Thread {
		private final File dir;
		volatile boolean running = true;

		Receiver(File dir) {
			super("nativelive-recv");
			this.dir = dir;
		}

		@Override
		public void run() {
			File live = new File(dir, "live");
			if (!live.exists()) {
				LiveObs.onEvent(LiveObs.ERROR_WatchConnect, "nobody publishes " + dir.getName());
				return;
			}
			int segment = 0;
			String[] names = dir.list();
			for (String name : names == null ? new String[0] : names) {
				if (name.startsWith("seg-")) {
					segment = Math.max(segment, Integer.parseInt(name.substring(4)));
				}
			}
			LiveObs.onEvent(LiveObs.OK_WatchConnect, "watch " + dir.getName());
			try {
				File first = new File(dir, "seg-" + segment);
				// Frames already in the segment are passed over, so only those published from now on are seen.
				long skipUntil = first.length();
				long pos = 0;
				FileInputStream file = new FileInputStream(first);
				DataInputStream in = new DataInputStream(file);
				while (running) {
					if (file.available() < 25) {
						if (new File(dir, "seg-" + (segment + 1)).exists() && file.available() == 0) {
							in.close();
							segment++;
							file = new FileInputStream(new File(dir, "seg-" + segment));
							in = new DataInputStream(file);
							pos = 0;
							skipUntil = 0;
						} else if (!live.exists() && file.available() == 0) {
							break;
						} else {
							Thread.sleep(20);
						}
						continue;
					}
					boolean deliver = pos >= skipUntil;
					char kind = (char) in.readByte();
					int len = in.readInt();
					in.readInt();
					in.readLong();
					int w = in.readInt();
					int h = in.readInt();
					byte[] data = new byte[len];
					while (file.available() < len && running) {
						Thread.sleep(5);
					}
					in.readFully(data);
					pos += 25 + len;
					if (!deliver) {
						continue;
					}
					if (kind == 'A') {
						LiveObs.onRawAudio(data, len);
					} else {
						LiveObs.onRawVideo(data, len, w, h);
					}
				}
				in.close();
			} catch (EOFException e) {
				// the publisher's last frame was cut short
			} catch (IOException | InterruptedException e) {
				running = false;
			}
			if (running) {
				LiveObs.onEvent(LiveObs.ERROR_NeedReconnect, "publisher stopped");
			}
		}
	}
}
