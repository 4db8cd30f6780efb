package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.gallatec.transittracker.alerts.AlertDefinition;
import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;
import com.gallatec.utatrackerfree.UtaLiteAlertDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import utalite.UtaLiteAlertDao;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchAlertsScratch {
    private static void shot(MainActivity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("api_url", standin.api.TransitApiServer.start()).putInt("gtfs_database_version", 1).commit();
        AlertDefinition alert = new UtaLiteAlertDefinition();
        alert.setTitle("Home");
        alert.setStopName("29");
        alert.setRouteName("20113");
        alert.setError("No route 29 vehicles met these conditions.");
        UtaLiteAlertDao dao = new UtaLiteAlertDao(context);
        dao.save(alert);
        alert = new UtaLiteAlertDefinition();
        alert.setStopName("4");
        alert.setRouteName("20103");
        alert.setType(AlertDefinition.AlertTrigger.DistanceBefore);
        dao.save(alert);
        dao.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.section_alerts);
        shot(activity, "alerts-list");
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.button_floating_action).performClick();
        shot(activity, "alerts-edit");
    }
}
