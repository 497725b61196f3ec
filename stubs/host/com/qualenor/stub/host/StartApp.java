/*
 * Host stand-in: what the start command runs inside Robolectric. The app starts at its launcher
 * activity with its HTTP going to the server replacement; each screen is printed as it comes and
 * the last one is saved as target/screen.png.
 */
package com.qualenor.stub.host;

import com.qualenor.stub.ServerReplacement;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ServerReplacement server = ServerReplacement.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			AppHost host = AppHost.launch(System.out);
			File png = new File("target/screen.png");
			host.savePng(png);
			System.out.println("last screen saved as " + png);
		} finally {
			server.stop();
		}
	}
}
