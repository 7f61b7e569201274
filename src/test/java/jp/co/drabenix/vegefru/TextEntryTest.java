/*
 * Checks the text entry the engine asks for. Engine.openTextEntry sets the request,
 * GameScreenTest.tick lets the game screen start EditTextActivity, and GameScreenTest.returnResult
 * passes the result back, so Engine records the text or a cancel. Each test starts a fresh game
 * after Host.setUp.
 */
package jp.co.drabenix.vegefru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Engine;

/** Text entry (EditTextActivity) asked for by the engine, and its result back in the engine. */
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

	/**
	 * This is the game screen the test works on, remade in setUp for each test.
	 */
	private VegefruActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		game = GameScreenTest.startGame((TopActivity) Host.launch());
	}

	private static String label(Activity edit) {
		return ((TextView) edit.findViewById(R.id.lengthLabel)).getText().toString();
	}

	@Test
	public void engineAsksForTextCountedInMs932AndGetsItBackOnEnter() throws Exception {
		Engine.openTextEntry("やさい", 10);
		GameScreenTest.tick();
		EditTextActivity edit = Host.follow(game);
		EditText text = edit.findViewById(R.id.edittext);
		assertEquals("やさい", text.getText().toString());
		// The label counts MS932 bytes: three kana take 2 bytes each, giving 6/10.
		assertEquals("6/10", label(edit));

		text.setText("やさいとくだもの");
		// Eight kana make 16 bytes, over the limit of 10, so Done shows an alert and the screen
		// stays open.
		assertEquals("16/10", label(edit));
		edit.findViewById(R.id.DoneButton).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("最大文字数を超えています", shadowOf(alert).getMessage().toString());
		assertFalse(edit.isFinishing());

		text.setText("やさいab");
		// Three kana plus two ASCII letters give 6 + 2 = 8 bytes, within the limit, so Enter
		// finishes the screen.
		assertEquals("8/10", label(edit));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(edit.isFinishing());
		GameScreenTest.returnResult(edit, game);
		assertEquals("やさいab", Engine.textResult());
		assertFalse(Engine.textCancelled());
		assertFalse(NativeManager.IsOpenTextView());
		GameScreenTest.tick();
		// Once the text is returned, no new entry screen is started.
		assertEquals(null, shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void doneAndTheButtonReturnTheTextAndBackCancels() throws Exception {
		Engine.openTextEntry("abc", 5);
		GameScreenTest.tick();
		Intent request = shadowOf(game).getNextStartedActivity();

		// Each screen is built from the same request intent to try one way of finishing: the
		// editor's Done action, the button, and the back key.
		EditTextActivity done = Robolectric.buildActivity(EditTextActivity.class, request).setup().get();
		((EditText) done.findViewById(R.id.edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("abc", shadowOf(done).getResultIntent().getStringExtra("message"));
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());

		EditTextActivity button = Robolectric.buildActivity(EditTextActivity.class, request).setup().get();
		button.findViewById(R.id.DoneButton).performClick();
		assertEquals("abc", shadowOf(button).getResultIntent().getStringExtra("message"));

		EditTextActivity back = Robolectric.buildActivity(EditTextActivity.class, request).setup().get();
		// The back key on key-up cancels: RESULT_CANCELED, and the engine gets empty text with
		// cancelled set.
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		GameScreenTest.returnResult(back, game);
		assertEquals("", Engine.textResult());
		assertTrue(Engine.textCancelled());
		assertFalse(NativeManager.IsOpenTextView());
	}
}
