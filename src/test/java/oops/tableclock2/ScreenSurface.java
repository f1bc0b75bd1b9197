package oops.tableclock2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric lacks: a screen surface for SurfaceView, whose holder hands
 * out a canvas on a screen-sized bitmap and keeps the latest posted frame with the texts drawn in
 * it.
 */
@Implements(SurfaceView.class)
public class ScreenSurface extends ShadowSurfaceView {

	/**
	 * One drawText call: the text, the paint's colour, whether the canvas was turned, and the
	 * middle of the text along the line.
	 */
	public static class Text {
		public final String text;
		public final int color;
		public final boolean turned;
		public final float centre;

		Text(String text, int color, boolean turned, float centre) {
			this.text = text;
			this.color = color;
			this.turned = turned;
			this.centre = centre;
		}
	}

	/** A posted frame: what the screen shows, and the texts drawn in it in order. */
	public static class Frame {
		public final Bitmap bitmap;
		public final List<Text> texts;

		Frame(Bitmap bitmap, List<Text> texts) {
			this.bitmap = bitmap;
			this.texts = texts;
		}
	}

	private final Screen screen = new Screen();
	private volatile Frame last;
	private volatile int posted;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	/** Waits up to five seconds for a frame that was begun after this call. */
	public Frame nextFrame() throws InterruptedException {
		int wanted = posted + 2;
		for (int i = 0; i < 500 && posted < wanted; i++) {
			Thread.sleep(10);
		}
		if (posted < wanted) {
			throw new AssertionError("no frame drawn");
		}
		return last;
	}

	class Screen extends FakeSurfaceHolder {
		private Bitmap bitmap;
		private List<Text> texts;

		@Override
		public Canvas lockCanvas() {
			if (bitmap == null) {
				DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
				bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
						Bitmap.Config.ARGB_8888);
			}
			texts = new ArrayList<Text>();
			return new Canvas(bitmap) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(new Text(text, paint.getColor(), !getMatrix().isIdentity(),
							x + paint.measureText(text) / 2));
					super.drawText(text, x, y, paint);
				}
			};
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			last = new Frame(bitmap.copy(Bitmap.Config.ARGB_8888, false), texts);
			posted++;
		}
	}
}
