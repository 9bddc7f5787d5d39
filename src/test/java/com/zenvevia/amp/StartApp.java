package com.zenvevia.amp;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;

/**
 * Starts the app in its host: the content stand-in, the launcher under Robolectric, the first
 * domain and its sync. Prints the main screen's tabs and the rows of its "Explore" tab and writes
 * target/main-screen.png of that tab. Robolectric's tab host starts no tab content, so this does.
 * Run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends HostTest {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		MainActivity main = startApp(R.id.choiceBtn1);
		ShadowTabHost host = shadowOf(main.getTabHost());
		Field specs = ShadowTabHost.class.getDeclaredField("tabSpecs");
		specs.setAccessible(true);
		System.out.println("Tabs:");
		for (TabHost.TabSpec spec : (List<TabHost.TabSpec>) specs.get(host))
			System.out.println("  " + ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorLabel() + " [" + spec.getTag() + "]");

		Activity explore = openTab(main, "20_Menu");
		ListAdapter rows = ((ListView) explore.findViewById(android.R.id.list)).getAdapter();
		System.out.println("Rows of the Explore tab:");
		for (int i = 0; i < rows.getCount(); i++) {
			TextView name = rows.getView(i, null, null).findViewById(R.id.name);
			System.out.println("  " + (name != null ? name.getText() : rows.getItem(i)));
		}

		View screen = explore.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/main-screen.png");
	}
}
