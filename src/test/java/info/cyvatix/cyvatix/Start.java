/*
 * Finds the activity this package registers for MAIN and LAUNCHER, starts it at a fixed phone
 * screen size with native graphics, then walks its decor view for visible texts and renders it to
 * a PNG. Lookup, start, text walk and drawing run in that order in one method, with a recursive
 * helper for the texts.
 */
package info.cyvatix.cyvatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this host (not a test: surefire's patterns don't match its name). Run by
 * {@code mvn -B -ntp test-compile exec:exec@start}: opens the manifest's launcher activity under
 * Robolectric, prints the texts on the screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
  @Test
  public void start() throws Exception {
    // Limiting the query to this package keeps other apps' launcher activities out.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
    assertTrue("the manifest names no launcher activity", !found.isEmpty());
    // If several activities match, the first one is used.
    String name = found.get(0).activityInfo.name;
    Class<? extends Activity> launcher;
    try {
      launcher = Class.forName(name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      // A manifest entry whose class is not compiled fails with a message naming it.
      throw new AssertionError("launcher activity " + name + " is not in the build (see the excludes in pom.xml)");
    }
    Activity a = Robolectric.buildActivity(launcher, main.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
    // Idling lets posted work run before the screen is read.
    shadowOf(Looper.getMainLooper()).idle();
    View root = a.getWindow().getDecorView();
    StringBuilder texts = new StringBuilder();
    collectTexts(root, texts);
    System.out.println("screen of " + a.getClass().getName() + ":" + texts);
    // The bitmap takes the decor view's laid-out size; at w411dp and xxhdpi's factor of 3 the
    // screen is 1233 px wide.
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    // The screenshot.out system property overrides the path, and a relative path resolves against
    // the working directory.
    File out = new File(System.getProperty("screenshot.out", "target/screenshot.png")).getAbsoluteFile();
    out.getParentFile().mkdirs();
    try (FileOutputStream fos = new FileOutputStream(out)) {
      // PNG is lossless, so the quality value 100 has no effect; a false return from compress
      // fails the run.
      assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
    }
    System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out);
  }

  /**
   * Depth-first walk: a view that is not VISIBLE is skipped together with its children, and each
   * TextView with non-empty text adds its own indented line.
   */
  private static void collectTexts(View v, StringBuilder out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
  }
}
