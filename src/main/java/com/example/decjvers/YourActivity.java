/*
 * Declares an Activity subclass with no members, so it inherits all behavior unchanged from the
 * platform Activity.
 */
package com.example.decjvers;

import android.app.Activity;

public class YourActivity extends Activity {
}
