/*
 * Starts the app as the launcher does on a clean install and checks the first-start password form.
 * It then draws the laid-out decor view with native graphics into a PNG and prints every visible
 * text, using a bracketed hint where a field is empty. The Config fixes a 360×640 dp xhdpi screen,
 * so the image always has the same size.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as the launcher does it; also the README's start command, which writes
 * target/login-page.png and prints the texts the page shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
	@Test
	public void firstStartShowsThePasswordFormWithItsConfirmField() throws Exception {
		CgLoginPageActivity page = User.start().get();

		assertTrue(User.shown(page, R.id.login_form));
		assertTrue(User.shown(page, R.id.confirm_password_edit));
		assertEquals(page.getString(R.string.login_btn_text), ((TextView) page.findViewById(R.id.login_btn)).getText().toString());

		View root = page.getWindow().getDecorView();
		// The decor view has already been laid out by setup(), so its size sets the bitmap size,
		// 720×1280 px at xhdpi.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws and the test fails.
		try (FileOutputStream out = new FileOutputStream(new File("target", "login-page.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			// Views with neither text nor hint print nothing.
			if (text.getText().length() > 0 || text.getHint() != null) {
				System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
