/*
 * A launcher that starts a StubServer on port 18090 with the directory target/stubserver, runs its
 * own start test through JUnit, then exits with 0 on success or 1 on any failure. The test
 * launches HomeActivity from a launcher intent and follows up to ten activities the program starts
 * afterwards. Each one is built from the intent taken off the application's shadow. It then draws
 * the last activity chosen as shown into target/screens/<simple class name>.png and prints the
 * visible texts of its window. settle runs after every launch, so posted callbacks and background
 * threads have time to finish before the next started intent is read.
 */
package info.done.nios4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import info.done.nios4.home.HomeActivity;
import info.done.stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the stand-in server and the program as Android would (App, then HomeActivity from its launcher intent),
 * follows the activities it starts, writes target/screens/&lt;Activity&gt;.png and prints the texts on screen.
 * A launcher, not a test: {@code mvn -q test-compile exec:exec}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * The server is stopped in finally, so it is released even if running the tests throws.
     * Failure traces are printed only after it stops.
     */
    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(18090, new File("target/stubserver"));
        Result result;
        try {
            // runClasses honours the RobolectricTestRunner annotation, so start() runs inside the
            // Android environment even though main itself does not.
            result = JUnitCore.runClasses(Start.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits the JVM explicitly; the status code is what exec:exec reports.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches what the system sends when the app icon is
        // tapped, for code that inspects its starting intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        Activity shown = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        settle();
        // Follow the activities the program starts itself, as the system would.
        for (int hops = 0; hops < 10; hops++) {
            // The intent is read from the application's shadow, so starts made by any activity are
            // seen. A null intent means nothing more was started, which ends the chain.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) break;
            // An intent without a component names no activity class and cannot be built, so it is
            // skipped. It still counts toward the ten hops.
            if (next.getComponent() == null) continue;
            // The unchecked cast from Class.forName is why start() carries
            // @SuppressWarnings("unchecked").
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity started = Robolectric.buildActivity(type, next).setup().get();
            // The new activity becomes the one to capture unless it already finished during setup
            // while the current one is still open. A screen that finishes at once therefore leaves
            // the earlier screen as the capture, but a finishing current screen is always
            // replaced.
            if (!started.isFinishing() || shown.isFinishing()) shown = started;
            settle();
        }

        View decor = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Drawing uses native graphics because of
        // GraphicsMode.NATIVE.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Android returns packed ARGB ints row by row with a stride equal to the width, and
        // TYPE_INT_ARGB's setRGB takes the same packing, so the array is copied with no per-pixel
        // conversion.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        File png = new File("target/screens", shown.getClass().getSimpleName() + ".png");
        // Creates target/screens when absent. A later run of the same activity overwrites its PNG.
        png.getParentFile().mkdirs();
        ImageIO.write(image, "png", png);

        System.out.println("Screen: " + shown.getClass().getName() + " -> " + png.getPath());
        printTexts(decor);
    }

    // Runs posted work and gives background threads real time to answer, a bounded number of rounds.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // Each of the twenty rounds advances the paused looper's clock 250 ms and runs
            // whatever is due, then sleeps 100 ms of real time for other threads. That gives 5 s
            // of looper time and about 2 s of wall time in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
        // A final idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Texts inside the window's visible area (not the off-screen pages of a pager), in tree order.
    private static void printTexts(View view) {
        // A view that is not shown cuts off its whole subtree, hidden children included.
        if (!view.isShown()) return;
        // getGlobalVisibleRect returns false for a view lying wholly outside the window's visible
        // area, such as a pager page off to the side.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + text.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so output follows the view tree depth first.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
