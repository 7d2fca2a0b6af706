package com.valritor.bdfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game as a user does: touches and keys on the GameScreen, which is drawn after each
 * since Robolectric's looper never calls onDraw.
 */
class Play {
	final ActivityController<BubbleDefenceFree> controller;
	final BubbleDefenceFree app;
	final GameScreen screen;
	final Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
	private final Canvas canvas = new Canvas(frame);

	/**
	 * Starts the launcher activity and draws the loading screen twice, which opens the menu, then
	 * the menu's first frame.
	 */
	Play() {
		controller = Robolectric.buildActivity(BubbleDefenceFree.class).setup();
		app = controller.get();
		screen = (GameScreen) app.findViewById(R.id.game_screen);
		draw();
		draw();
		draw();
	}

	GameEngine engine() {
		return app.mEngine;
	}

	void draw() {
		screen.draw(canvas);
	}

	int pixel(int x, int y) {
		return frame.getPixel(x, y);
	}

	void touch(int action, int x, int y, long downTime) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		screen.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A touch down and up at one place, then two frames: the first carries out what the touch
	 * asked for, the second shows it.
	 */
	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, t);
		touch(MotionEvent.ACTION_UP, x, y, t);
		draw();
		draw();
	}

	/** The Back key, through the activity as the system hands it on, then a frame. */
	void back() {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		draw();
	}

	/** Lets the engine's ticks run for this long on the looper's clock, drawing each one. */
	void idle(long millis) {
		for (long t = 0; t < millis; t += 40) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			draw();
		}
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the dialog shown, such as AlertDialog.BUTTON_POSITIVE. */
	void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		draw();
	}

	/** Back on the dialog shown. */
	void backOnDialog() {
		dialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		draw();
	}

	/** Go in the menu, on the map and difficulty chosen there. */
	void go() {
		tap(380, 255);
	}

	/** Starts a level on map and difficulty from the menu, past the wave info box. */
	void startLevel(int map, int difficulty) {
		app.level = map;
		app.difficultyLevel = difficulty;
		go();
		tap(240, 100);
	}
}
