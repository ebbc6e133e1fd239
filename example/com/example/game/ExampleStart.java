/*
 * Drives one play-through of the game activity under Robolectric. It starts a local backend on the
 * port from the FN_CGI_PREFIX meta-data and builds the game. It then alternates simulated taps
 * with settling the main looper, printing what the player sees and what the game's listener
 * recorded. open builds whichever activity the game last started, collect walks that screen's view
 * tree into text, and show prints only the told entries added since its previous call. Each step
 * reads state left by the one before, so settle has to run before a started intent or a finishing
 * flag is read.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;


import backend.GameBackend;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the example game under Robolectric against the stand-in backend, plays a short
 * session as a player would, and prints what the player sees and what the game is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    private GameActivity game;
    /**
     * Index of the first entry of game.told not yet printed; show advances it, so each event is
     * printed exactly once.
     */
    private int toldShown;

    @Test
    public void play() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // This is the same FN_CGI_PREFIX the missions post to, so the backend listens on the port
        // those requests use; a prefix without an explicit port makes getPort return -1.
        String prefix = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("FN_CGI_PREFIX");
        GameBackend.start(URI.create(prefix).getPort());
        System.out.println("== stand-in backend on " + prefix);

        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The activity the game started during setup is the one the following clicks go to.
        Activity chooser = open();

        System.out.println("== the player ticks the privacy box and taps 游客登录");
        click(chooser, "checkBox");
        click(chooser, "guest");
        // Waits for the chooser to finish, for up to 250 rounds of idling the main looper and
        // sleeping 20 ms (about 5 s), since that can happen only after a posted result runs.
        settle(chooser::isFinishing);
        System.out.println("the chooser " + (chooser.isFinishing() ? "closed" : "is still open"));
        show();

        System.out.println("== the SDK's real-name check ends (实名认证完成)");
        tap("实名认证完成");
        show();

        System.out.println("== the player taps 充值");
        tap("充值");
        open();
    }

    /** Opens the screen the game last started and prints it. */
    private Activity open() throws Exception {
        // With an always-true condition the loop exits at once, so this only idles the main looper
        // a single time, running whatever was posted.
        settle(() -> true);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each open sees the
        // next screen the game started.
        Intent next = shadowOf(game).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // The screen is built with the intent it was started with, so its extras reach it.
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        StringBuilder words = new StringBuilder();
        collect(shown.getWindow().getDecorView(), words);
        System.out.println("player sees " + screen.getSimpleName() + ":" + words);
        return shown;
    }

    private void collect(View v, StringBuilder words) {
        // A view that is not shown is skipped along with everything under it.
        if (!v.isShown()) {
            return;
        }
        // CheckBox is tested before TextView because a CheckBox is also a TextView; it prints its
        // state, " [x]" when ticked or " [ ]", not its label.
        if (v instanceof CheckBox) {
            words.append(((CheckBox) v).isChecked() ? " [x]" : " [ ]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            words.append(" [").append(((TextView) v).getText()).append("]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), words);
            }
        }
    }

    /** Taps the game's own control with this word. */
    private void tap(String word) {
        // The game sets one LinearLayout as its content, so its buttons are that first child's
        // children; every child is cast to TextView, and every one whose text matches is clicked.
        ViewGroup controls = (ViewGroup) game.findViewById(android.R.id.content);
        controls = (ViewGroup) controls.getChildAt(0);
        for (int i = 0; i < controls.getChildCount(); i++) {
            if (word.equals(((TextView) controls.getChildAt(i)).getText().toString())) {
                controls.getChildAt(i).performClick();
            }
        }
    }

    private void click(Activity a, String id) {
        a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName())).performClick();
    }

    private void show() {
        // Prints the entries from toldShown to the end; with 3 entries and toldShown 1, entries 1
        // and 2 print and toldShown ends at 3.
        for (; toldShown < game.told.size(); toldShown++) {
            System.out.println("game is told: " + game.told.get(toldShown));
        }
    }

    /**
     * Idles the main looper until done is true or 250 rounds pass, sleeping 20 ms each round so
     * other threads can post results, then idles once more to run what the last round let in.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
