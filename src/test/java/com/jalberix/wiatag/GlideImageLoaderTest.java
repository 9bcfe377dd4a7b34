/*
 * Checks that the image loader the Application provides shows a local PNG in three ways: a full
 * load with a completion callback, a thumbnail and a fitted load. It writes a 40×30 red bitmap to
 * the cache directory, puts three 100×100 ImageViews on screen, starts all three loads at once,
 * and waits until each view has a drawable and the callback has reported the file path.
 */
package com.jalberix.wiatag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalberix.testutil.Wait;
import com.jalberix.utils.image.ImageLoader;
import com.jalberix.utils.image.ImageLoaderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideImageLoaderTest {

  @Test
  public void appLoaderShowsLocalImageFullThumbnailAndFitted() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File file = new File(activity.getCacheDir(), "photo.png");
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    // try-with-resources closes the stream, so the PNG is complete on disk before any load starts.
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    LinearLayout layout = new LinearLayout(activity);
    final ImageView full = new ImageView(activity);
    final ImageView thumbnail = new ImageView(activity);
    final ImageView fitted = new ImageView(activity);
    for (ImageView view : new ImageView[]{full, thumbnail, fitted}) {
      // Fixed 100×100 layout params give each view a known size without depending on its content.
      layout.addView(view, new LinearLayout.LayoutParams(100, 100));
    }
    activity.setContentView(layout);

    // The Application must implement ImageLoaderProvider, or this cast throws.
    ImageLoader loader = ((ImageLoaderProvider) activity.getApplication()).getImageLoader();
    final List<String> completed = new ArrayList<>();
    loader.loadImage(file.getPath(), full, (url, view, image) -> completed.add(url));
    loader.loadThumbnail(file.getPath(), thumbnail);
    loader.loadFitted(file.getPath(), fitted);

    // Waits rather than asserting at once, since the loads may finish later; Wait keeps the main
    // looper running meanwhile.
    Wait.until(() -> completed.contains(file.getPath()) && full.getDrawable() != null
        && thumbnail.getDrawable() != null && fitted.getDrawable() != null);
  }
}
