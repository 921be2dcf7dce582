/*
 * Checks that CommentView lists only the published comments of its location. Its new-comment
 * dialog must refuse a post with an empty author or comment, showing a message dialog and staying
 * open. A filled post is saved as a My_comments row. myComments reads those rows back through its
 * own read-only connection to the app database. post fills the dialog's two fields, presses OK and
 * idles the main looper before reporting whether the dialog still shows.
 */
package com.pritedex.locator.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.galtenia.utils.GalteNiaProperties;
import com.pritedex.locator.R;
import com.pritedex.locator.db.Content;

@RunWith(RobolectricTestRunner.class)
public class CommentViewTest {

	/** My_comments rows as "author: comment @location". */
	static String myComments() {
		// Opened read-only from the app database file, apart from the content database that
		// Content.sql writes to.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(GalteNiaProperties.getSharedInstance(Content.app()).getAppDbPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT author, comment, location FROM My_comments", null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			// One line per row, e.g. "Dan: Fine view @7\n"; with no rows the result is "".
			b.append(c.getString(0)).append(": ").append(c.getString(1)).append(" @").append(c.getString(2)).append('\n');
		}
		c.close();
		db.close();
		return b.toString();
	}

	/** Fills the new comment dialog, presses OK and tells whether it stayed open. */
	public static boolean post(OpenAlertDialog d, String author, String comment) {
		((EditText) d.findViewById(R.id.new_comment_dialog_author)).setText(author);
		((EditText) d.findViewById(R.id.new_comment_dialog_comment)).setText(comment);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the OK press posted before the dialog is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return d.isShowing();
	}

	@Test
	public void listsPublishedCommentsAndPostsOnlyFilledOnes() {
		String columns = "INSERT INTO comment (id, location, author, comment, created_date, published) VALUES ";
		// Only comment 1 qualifies: comment 2 is unpublished and comment 3 belongs to location 8.
		Content.sql("INSERT INTO location (id, caption, sub_heading, \"desc\") VALUES ('7', 'Domkyrkan', '', '')",
				columns + "('1', '7', 'Anna', 'Lovely', '1700000000', '1')",
				columns + "('2', '7', 'Bo', 'Not yet', '1700000000', '0')",
				columns + "('3', '8', 'Cia', 'Elsewhere', '1700000000', '1')");
		CommentView v = Robolectric.buildActivity(CommentView.class, new Intent().putExtra("location_id", 7)).setup().get();

		ListView l = (ListView) v.findViewById(R.id.comments_list_view);
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("Lovely", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.comments_list_item_comment)).getText().toString());

		v.findViewById(R.id.new_comment_button).performClick();
		// The cast gives the dialog type that post() takes.
		OpenAlertDialog d = (OpenAlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// An empty author keeps the dialog open and shows the invalid-author message as the latest
		// dialog.
		assertTrue(post(d, "", "Fine view"));
		assertEquals(v.getString(R.string.new_comment_dialog_comment_invalid_author), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(post(d, "Dan", ""));
		// The refusal message is now the latest dialog.
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(v.getString(R.string.new_comment_dialog_comment_invalid), shadowOf(refusal).getMessage().toString());
		// Neither refusal saved a row.
		assertEquals("", myComments());

		// A filled post closes the dialog and saves the comment under location 7.
		assertFalse(post(d, "Dan", "Fine view"));
		assertEquals("Dan: Fine view @7\n", myComments());
	}
}
