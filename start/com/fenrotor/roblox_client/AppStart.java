/*
 * The start: ActivityNativeMain, then ActivityNativeSidebar, under Robolectric against the
 * stand-in site, each written to target/ as a screenshot. Run with: mvn -B test -Dtest=AppStart
 */
package com.fenrotor.roblox_client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics make draw() paint real pixels. The qualifiers give a landscape screen of 800 by
 * 480 dp at mdpi, where one dp is one pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.prepare();
		Activity main = Host.build(ActivityNativeMain.class).setup().get();
		// The path is relative, so the file lands in target/ under the folder the run starts in.
		screenshot(main, "target/screen-main.png");

		Activity sidebar = Host.build(ActivityNativeSidebar.class).setup().get();
		ImageView thumbnail = (ImageView) sidebar.findViewById(R.id.fragment_games_page_image);
		// The shot waits for the first game's thumbnail. The result is not checked, so after 20 s
		// the shot is taken anyway.
		Host.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 396);
		screenshot(sidebar, "target/screen-sidebar.png");
	}

	static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which setup() has given it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
