/*
 * Boots MainActivity under Robolectric with the "api_url" preference pointed at a locally started
 * TransitApiServer. It then pumps the main looper until the card list fills, lays the window out
 * at a fixed 1080 by 1920 pixels, and prints what it finds before rendering the window. The test
 * makes no assertions, so it fails only when a step throws, for example when a card row has no
 * title or subtitle view. printTexts walks the view tree depth first, and the same walk is reused
 * for a dialog that is still showing.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.gallatec.utatracker.R;
import com.gallatec.utatrackerfree.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, against the API stand-in, and shows what the first screen holds:
 * it prints the texts, cards and menu, and saves a picture to target/start.png.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = standin.api.TransitApiServer.start();
        // commit() writes synchronously, unlike apply(), and it runs before the activity is built,
        // so anything the activity reads while it is created already sees the new URL.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_url", url).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default cards are written and loaded on background threads: wait for them.
        ListView cards = activity.findViewById(android.R.id.list);
        // This allows at most 100 rounds of idling plus a 50 ms sleep, about five seconds in all.
        // The list is looked up again each round because it may not exist yet. If it is still
        // empty at the end, the loop gives up quietly and the card section prints nothing.
        for (int i = 0; i < 100 && (cards == null || cards.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            cards = activity.findViewById(android.R.id.list);
        }
        // One more idle runs any task posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // EXACTLY forces the 1080 by 1920 size whatever the content is. After layout, every view
        // has a frame, so the draw below fills a bitmap of the same size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        System.out.println("== Action bar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("== Texts on screen:");
        printTexts(decor);
        System.out.println("== Home cards:");
        if (cards != null) {
            for (int i = 0; i < cards.getChildCount(); i++) {
                // Every row must hold both views, or getText throws a NullPointerException.
                TextView title = cards.getChildAt(i).findViewById(R.id.card_title);
                TextView subtitle = cards.getChildAt(i).findViewById(R.id.card_subtitle);
                System.out.println("   [" + title.getText() + "] " + subtitle.getText());
            }
        }
        System.out.println("== Menu:");
        // The menu is built off screen. onCreatePanelMenu fills it and onPreparePanel applies any
        // visibility changes, so prepare has to come after create. Only items left visible are
        // printed.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("   " + menu.getItem(i).getTitle());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may return one that was already dismissed, so isShowing filters those
        // out.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and mkdirs creates "target"
        // when it is absent.
        File file = new File("target/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + file.getAbsolutePath());
    }

    /**
     * Returning on a view that is not VISIBLE also skips its whole subtree. TextView subclasses
     * such as Button print as well, while empty texts do not.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
