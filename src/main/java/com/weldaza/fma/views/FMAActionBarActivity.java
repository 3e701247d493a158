package com.weldaza.fma.views;

/**
 * Base of the activities that set their own toolbar as the support action bar (the theme gives
 * them no window action bar).
 */
public class FMAActionBarActivity extends FMAActivity {
}
