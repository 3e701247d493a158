/*
 * Gives every subclass a plain FrameLayout as its content view. Fragment screens are swapped in
 * the fragment_content view, which the subclass layout must contain. showFragment builds the
 * history, goBack steps back one screen or finishes at the root, and clearBackStack returns to the
 * root.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldaza.fma.Application;
import com.weldaza.realfc.R;

/**
 * Base of the app's activities: a content container the subclasses inflate their layout into,
 * fragment navigation inside that layout's fragment_content, and the app's Application.
 */
public class FMAActivity extends AppCompatActivity {

    protected ViewGroup contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentContainer = new FrameLayout(this);
        setContentView(contentContainer);
    }

    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    public Application getApp() {
        return (Application) getApplication();
    }

    public void showFragment(String className) {
        // Fragment.instantiate needs a fully qualified class name and a public no-argument
        // constructor.
        showFragment(Fragment.instantiate(this, className));
    }

    /**
     * The first fragment becomes the root; later ones replace it and go on the back stack, so
     * goBack returns to the screen before.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        // Read before the commit runs. Because commit is asynchronous, two quick calls both see an
        // empty container, and neither goes on the back stack.
        boolean hasContent = manager.findFragmentById(R.id.fragment_content) != null;
        FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.fragment_content, fragment, fragment.getClass().getName());
        if (hasContent) {
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
    }

    public void goBack() {
        FragmentManager manager = getSupportFragmentManager();
        // With only the root left there is nothing to pop, so the activity closes.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            finish();
        }
    }

    public void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Popping inclusively to the first entry undoes every added fragment at once and
            // synchronously, leaving the root shown.
            manager.popBackStackImmediate(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
