/*
 * The two ways a titled view can show its title.
 */
package com.solnevan.android.view;

enum TitleMode {
	AlwaysShowing, WhenEdited
}
