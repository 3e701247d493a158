/*
 * Runs the app as a program rather than testing it. The replacement server is started before the
 * application exists, AppHost follows the launch chain and answers its dialogs, and the final
 * screen is printed and drawn to a PNG.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.BeforeClass;
import com.weldaza.fma.views.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (the README's start command; not a test): starts the replacement server,
 * launches the manifest's launcher activity with the launcher intent, lets the real start-up chain
 * run and follows the activities it starts, then prints what the final screen shows and saves a
 * PNG of it in target/screen.png. A dialog on the way (the first launch's notification question)
 * is answered with its positive (or only) button, as a user would, and printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    /** Before Robolectric creates the Application, so that the app's base URL is the server's. */
    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("Replacement server at " + AppHost.server().url());
    }

    @Test
    public void start() throws Exception {
        AppHost.createProviders();
        List<String> answered = new ArrayList<>();
        // AppHost.run follows the chain from the launcher intent and adds one line to answered for
        // each dialog it answers. Those lines are printed before the screen.
        Activity activity = AppHost.run(AppHost.launcherIntent(), 1500, answered);
        for (String line : answered) System.out.println(line);
        if (activity instanceof TutorialActivity) {
            // the first run's tutorial is a translucent overlay: the main screen shows through it
            System.out.println("Overlay: TutorialActivity " + AppHost.texts(activity.getWindow().getDecorView()));
            // The screen that is printed and drawn is the activity under the overlay, not the
            // tutorial.
            activity = AppHost.previous(activity);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String text : AppHost.texts(screen)) System.out.println("  " + text);
        View drawer = screen.findViewById(com.weldaza.realfc.R.id.menu_drawer);
        // instanceof is also false for a null view, so a screen without the drawer just skips this
        // part.
        if (drawer instanceof ExpandableListView) {
            System.out.println("Drawer:");
            for (String line : AppHost.drawer((ExpandableListView) drawer)) System.out.println("  " + line);
        }
        Dialog dialog = AppHost.shownDialog();
        if (dialog != null) System.out.println("Dialog: " + AppHost.texts(dialog.getWindow().getDecorView()));
        try {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory. If target is missing, the
            // FileNotFoundException is not caught below and ends the run after the text has been
            // printed.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No PNG: " + e);
        }
    }
}
