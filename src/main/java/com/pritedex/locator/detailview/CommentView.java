/*
 * Shows the comments of one location in a list and lets the user post a new one through a dialog.
 * onCreate resolves the location id from saved state or the launching intent, loads the location
 * and picks a background. onResume then attaches an adapter that reads that location's comments,
 * so the location must be loaded first. onSaveInstanceState stores the id again so that a
 * recreated activity finds the same location. Posting checks the author and comment, writes the
 * comment, triggers an upload, and uses OpenAlertDialog to keep the form open until the input
 * passes.
 */
package com.pritedex.locator.detailview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBComment;
import com.pritedex.locator.db.DBLocation;
import com.galtenia.utils.GalteNiaProperties;

import java.util.ArrayList;

import junit.framework.Assert;

public class CommentView extends Activity{
	protected static final String TAG = null;
	/**
	 * Set in onCreate and read by the adapter, state saving and posting; its id ties new comments
	 * to a place.
	 */
	private DBLocation location;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View cView = View.inflate(CommentView.this, R.layout.comments_list_view, null);
		setContentView(cView);
		
		int location_id = 0;
		// Saved state wins over the intent, so after recreation the id comes from
		// onSaveInstanceState, not from the original extra.
		if(savedInstanceState != null)
		{
			location_id = savedInstanceState.getInt("location_id");
		}
		else
		{
			Intent intent = getIntent();
			location_id = intent.getIntExtra("location_id", 0);
		}
		
		// Zero means no id was supplied; assertFalse then throws AssertionFailedError and onCreate
		// stops.
		Assert.assertFalse(location_id == 0);

		location = ((AppStatics)getApplication()).getDb().getLocationWithId(location_id);
		
		// use the comments background, falling back to the list view background
		String bg_path = ((AppStatics)getApplication()).getDb().getCommentsBackgroundImagePath();
		// The base directory is joined to the stored relative path by plain concatenation, so any
		// needed separator must already be part of one of them.
		String base = GalteNiaProperties.getSharedInstance(getApplicationContext()).getAppDataDir();
		
		if(null != bg_path)
		{
			Drawable d = Drawable.createFromPath(base + bg_path);
			// createFromPath returns null when the file cannot be read or decoded, and the
			// layout's own background then stays.
			if(null != d)
				cView.setBackgroundDrawable(d);	
		}
		else
		{
			// The list view image is tried only when no comments image path exists, not when that
			// image fails to load.
			bg_path = ((AppStatics)getApplication()).getDb().getListViewBackgroundImagePath();
			if(null != bg_path)
			{
	            Drawable d = Drawable.createFromPath(base + bg_path);
	            if(null != d)
	                cView.setBackgroundDrawable(d);
			}
		}
	}

	public void onResume() {
		super.onResume();
		ListView l = (ListView) this.findViewById(R.id.comments_list_view);
		// A fresh adapter on every resume reloads the comments, so returning to the screen shows
		// comments stored since the last load.
		l.setAdapter(new CommentsListAdapter(this));
	}

	public void onRestart() {
		super.onRestart();
		((AppStatics) getApplication()).showSplash(this);
	}

	public void onDestroy() {
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		// Relies on location having been loaded in onCreate; a null location here would throw.
		outState.putInt("location_id", location.id);
		super.onSaveInstanceState(outState);
	}
	
	private class CommentsListAdapter extends BaseAdapter {
		ArrayList<DBComment> comments;

		public CommentsListAdapter(Context context) {
			// Comments are fetched once, when the adapter is built; later inserts do not appear
			// until a new adapter is set.
			comments = ((AppStatics) getApplication()).getDb().getComments(location);
		}

		public int getCount() {
			return comments.size();
		}

		public Object getItem(int position) {
			return comments.get(position);
		}

		public long getItemId(int position) {
			DBComment c = (DBComment) this.getItem(position);
			return (long) c.id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when none is recycled; in reused rows all three text
				// views are overwritten below.
				convertView = View.inflate(parent.getContext(), R.layout.comments_listview_item, null);
			}
			
			TextView t = (TextView)convertView.findViewById(R.id.comments_list_item_author);
			t.setText(comments.get(position).author);
			t = (TextView)convertView.findViewById(R.id.comments_list_item_created_date);
			// The date and the time use the user's system formats and are placed on two lines.
			t.setText(DateFormat.getDateFormat(CommentView.this).format(comments.get(position).created_date) + "\n" + DateFormat.getTimeFormat(CommentView.this).format(comments.get(position).created_date));
			t = (TextView)convertView.findViewById(R.id.comments_list_item_comment);
			t.setText(comments.get(position).comment);

			return convertView;
		}
	}

	public void newCommentClicked(View v) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout1 = inflater.inflate(R.layout.new_comment, (ViewGroup)findViewById(R.id.new_comment_dialog));
		final OpenAlertDialog commentDialog = new OpenAlertDialog(this);
		// Set before showing, so OpenAlertDialog ignores the dismissal that follows a button
		// press; each handler clears the flag only when the form should close.
		commentDialog.setStayOpen(true);
		commentDialog.setView(layout1);
		commentDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				String author = ((EditText)layout1.findViewById(R.id.new_comment_dialog_author)).getText().toString();
				String comment = ((EditText)layout1.findViewById(R.id.new_comment_dialog_comment)).getText().toString();
				// A separate message dialog reports invalid input; its OK handler does nothing
				// beyond the default close.
				final AlertDialog alertDialog = new AlertDialog.Builder(CommentView.this).create();
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.OK_button), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

					}
				});

				alertDialog.setTitle(getResources().getString(R.string.comment_view_new_comment_dialog_title));
				// compareTo with the empty string returns zero only for empty text, so a single
				// space counts as a valid author or comment.
				if (author.compareTo("") == 0) {
					alertDialog.setMessage(getResources().getString(R.string.new_comment_dialog_comment_invalid_author));
					alertDialog.show();
				} else if (comment.compareTo("") == 0) {
					alertDialog.setMessage(getResources().getString(R.string.new_comment_dialog_comment_invalid));
					alertDialog.show();
				} else {
					((AppStatics)getApplication()).getDb().insertComment(author, comment, location.id);
					((AppStatics)getApplication()).getGalteNia().upload();
					// Shown after the insert and upload calls return; the form then closes because
					// stayOpen is cleared before the dialog's own dismissal runs.
					Toast.makeText(CommentView.this, getResources().getString(R.string.comment_posted), Toast.LENGTH_LONG).show();
					// Only close this dialog if comment was posted successfully
					commentDialog.setStayOpen(false);
				}
			}
		});
		commentDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Cancel clears stayOpen, so the dismissal after this click closes the form
				// without saving.
				commentDialog.setStayOpen(false);
			}
		});
		commentDialog.show();
	}
}
