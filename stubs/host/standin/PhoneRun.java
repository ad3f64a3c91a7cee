// The phone stand-in's start: run through JUnit's runner under RobolectricTestRunner by stubs/phone. It starts
// the server stand-in unless one answers on the port (system property phone.port, default 8800), points the
// proxy setting at it, launches the activity named by phone.activity (default MainActivity), prints the screen,
// then runs one command a line from standard input and prints the screen after each. The app's data folder is
// kept in target/phone-data between runs; relative files are taken from the folder named by phone.dir.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
	/** The app's data folder (preferences and files), kept between runs as a phone keeps it; delete it to start afresh. */
	private static final File KEPT = new File("target/phone-data");

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		int port = Integer.getInteger("phone.port", 8800);
		try {
			new Socket("127.0.0.1", port).close();
		} catch (java.io.IOException e) {
			Server.start(port);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		File data = RuntimeEnvironment.getApplication().getDataDir();
		copy(KEPT, data);
		Phone phone = new Phone((Class<? extends Activity>) Class.forName(System.getProperty("phone.activity",
				"com.example.vhall2.MainActivity")));
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" ", 3);
			System.out.println("> " + line.trim());
			try {
				switch (words[0]) {
				case "tap":
					phone.tap(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
					break;
				case "type":
					phone.type(words[1], words.length > 2 ? words[2] : "");
					break;
				case "item":
					phone.item(words[1], Integer.parseInt(words[2]));
					break;
				case "dialog":
					phone.dialog(words[1]);
					break;
				case "pick":
					phone.pick(words.length > 1 ? file(words[1]) : null);
					break;
				case "back":
					phone.back();
					break;
				case "wait":
					long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
					while (System.currentTimeMillis() < end) {
						Device.frame();
						phone.settle(100);
					}
					break;
				case "shot":
					phone.shot(file(words[1]));
					break;
				case "net":
					Device.network(ConnectivityManager.TYPE_WIFI, 0, "on".equals(words[1]));
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
					phone.settle(200);
					break;
				case "":
					continue;
				default:
					System.out.println("commands: tap ID [N] | type ID TEXT | item ID N | dialog positive|negative|neutral"
							+ " | pick [FILE] | back | wait S | shot FILE | net off|on");
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			System.out.print(phone.screen());
			copy(data, KEPT);
		}
	}

	/** A path as given, or relative to the folder stubs/phone was started in. */
	private static File file(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(System.getProperty("phone.dir", "."), path);
	}

	/** Copies the files of one folder into another, replacing those of the same name. */
	private static void copy(File from, File to) throws IOException {
		if (!from.isDirectory()) {
			return;
		}
		try (Stream<Path> files = Files.walk(from.toPath())) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(file));
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
