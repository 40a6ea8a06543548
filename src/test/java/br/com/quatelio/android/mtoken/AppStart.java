package br.com.quatelio.android.mtoken;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import androidx.appcompat.widget.Toolbar;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here (README): MTokenActivity in Robolectric, with the activation stand-in of stubs/
 * behind it. A first start activates one token so that the list has a row; the app then starts again and
 * what its main screen shows is printed and drawn to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		startApp();
		activate("Conta", 0, "1234");
		startApp();

		System.out.println("=== main screen ===");
		System.out.println("toolbar: " + ((Toolbar) main.findViewById(R.id.my_toolbar)).getTitle());
		System.out.println("buttons: [" + ((Button) main.findViewById(R.id.button_nova_chave)).getText() + "] ["
				+ ((Button) main.findViewById(R.id.button_ajuda)).getText() + "]");
		System.out.println("list: " + listed());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + dialogMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View box = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/main-screen.png");
	}
}
