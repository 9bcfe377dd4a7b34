/*
 * Drives the app through a deep-link launch inside Robolectric and prints what a user would see.
 * It grants location permissions, opens DeepLinkActivity with the link and accepts its dialog. It
 * then waits for one of three outcomes: an activity start, the deep-link screen finishing, or a
 * second alert. Only when MainActivity starts does it run every queued service and build the main
 * screen; any other outcome prints the alert or toast text and ends. When a position is given, it
 * feeds one GPS location to the location manager and waits for the store's newest entity to show
 * flag 1 without 512.
 */
import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jalberix.testutil.Wait;
import com.jalberix.wiatag.core.cache.LocationStore;
import com.jalberix.wiatag.core.model.LocationEntity;
import com.jalberix.wiatag.ui.MainActivity;
import com.jalberix.wiatag.ui.deeplink.DeepLinkActivity;
import com.movertis.localizador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric the way a phone would: the link in -Dlink opens the deep-link
 * activity, its dialog is accepted, the services the app starts are run, the fix in -Dfix
 * ("lat,lon") comes from the GPS, and what the screens show is printed. It plays the phone's part
 * only. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlink=... -Dfix=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    // LocationServicesReceiver checks ACCESS_FINE_LOCATION and broadcasts an error instead of
    // tracking when it is missing, so both location permissions are granted before anything
    // starts.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
    // setup() takes the activity through create, start, resume and visible, so the dialog it shows
    // on launch already exists when the next line looks for it.
    ActivityController<DeepLinkActivity> deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup();
    Dialog dialog = ShadowDialog.getLatestDialog();
    System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    System.out.println("Tap: " + app.getString(android.R.string.yes));
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // A lambda can only capture effectively final locals, so a one-element array carries the
    // started intent out of the wait condition. getNextStartedActivity removes the intent from the
    // queue, which is why the condition keeps the value it returns instead of asking again.
    Intent[] main = new Intent[1];
    Wait.until(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null || deepLink.get().isFinishing()
        || errorDialog(dialog) != null);
    // Any outcome other than MainActivity starting counts as a refusal: an error alert's message
    // is printed when one appeared, otherwise the latest toast's text.
    if (main[0] == null || !MainActivity.class.getName().equals(main[0].getComponent().getClassName())) {
      Dialog error = errorDialog(dialog);
      System.out.println("Message: " + (error != null
          ? ((TextView) error.findViewById(android.R.id.message)).getText() : ShadowToast.getTextOfLatestToast()));
      return;
    }
    // Robolectric only records startService calls, so the queued services are created and started
    // here before the main screen is built.
    runStartedServices(app);
    MainActivity screen = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    printMainScreen(screen);

    // An empty or absent property skips the GPS step. Otherwise "-33.45, -70.66" splits at the
    // comma into latitude -33.45 and longitude -70.66, each trimmed of spaces.
    String fix = System.getProperty("fix", "");
    if (!fix.isEmpty()) {
      String[] latLon = fix.split(",");
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(Double.parseDouble(latLon[0].trim()));
      location.setLongitude(Double.parseDouble(latLon[1].trim()));
      // Accuracy in metres, wall-clock time and the elapsed-realtime stamp are all set, as on a
      // location from a real GPS.
      location.setAccuracy(5);
      location.setTime(System.currentTimeMillis());
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      System.out.println("GPS fix: " + fix);
      // Robolectric hands this location to listeners registered through requestLocationUpdates,
      // including LocationAwarenessManager's when it is running, which stores each location.
      shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
      // Flags 1 and 512 are the two bits of the 513 mark that SendingTask sets before a send; the
      // wait ends once the newest entity has 1 and no 512.
      Wait.until(() -> {
        LocationEntity last = LocationStore.getInstance(app).getLastLocation();
        return last != null && last.hasFlags(1) && !last.hasFlags(512);
      });
      System.out.println("Position sent: " + LocationStore.getInstance(app).getLastLocation());
      printMainScreen(screen);
    }
  }

  /** An alert the app shows after the first one (the progress dialog is not one), or null. */
  private static Dialog errorDialog(Dialog first) {
    // Identity comparison: the first dialog stays the latest until the app shows another one.
    Dialog latest = ShadowDialog.getLatestDialog();
    return latest != first && latest instanceof AlertDialog ? latest : null;
  }

  /** The system's part: every service the app asked for is created and started. */
  private static void runStartedServices(Application app) {
    Intent intent;
    // Polls until the queue is empty, so a service started from another service's create or start
    // command is run by the same loop.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      try {
        Class serviceClass = Class.forName(intent.getComponent().getClassName());
        // Creates the service and delivers onStartCommand with flags 0 and start id 1, as the
        // system does for a first start.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        System.out.println("Service started: " + serviceClass.getSimpleName());
      } catch (ClassNotFoundException e) {
        // Wrapped because the test method declares no checked exception; an unknown class name
        // stops the run.
        throw new IllegalStateException(e);
      }
    }
  }

  private static void printMainScreen(MainActivity screen) {
    System.out.println("Main screen: " + ((TextView) screen.findViewById(R.id.main_unit)).getText()
        + " | " + ((TextView) screen.findViewById(R.id.main_tracking)).getText());
  }
}
