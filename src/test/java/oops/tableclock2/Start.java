package oops.tableclock2;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, run by `mvn -B test -Dtest=Start` (the test run leaves it out): Robolectric hosts
 * MainActivity on the screen surface, lets it draw for two seconds, writes the latest frame to
 * target/clock.png and closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenSurface.class)
public class Start {
	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume().visible();
		ScreenSurface screen = Shadow.extract(app.get().mGameView);
		Thread.sleep(2000);
		File png = new File("target/clock.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.nextFrame().bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Clock frame written to " + png);
		app.pause().stop().destroy();
	}
}
