/*
 * Shows a share dialog for a ShareItem and sends it through the email chooser, a Facebook post or
 * a Twitter status update. share stores the item in pendingItem, and the Facebook listener and the
 * Twitter code read it later, so calling share again before a callback finishes changes what gets
 * posted. Facebook posting starts with authorize and finishes in LoginDialogListener.onComplete,
 * which relies on the host activity forwarding results through authorizeCallback. Twitter posting
 * reuses a token saved in shared preferences through OAuthHelp; without one, or when posting with
 * it fails, it opens a sign-in web dialog whose OK button exchanges the request token and posts.
 */
package com.pritedex.locator.sharetools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritedex.locator.R;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Bury the details of sharing out to different services 
 * behind this interface.
 * 
 */
public class ShareTools
{

    /**
     * Static, yet the constructor overwrites them from resources, so all instances and OAuthHelp
     * see the values read by the most recently constructed ShareTools.
     */
    private static String CONSUMER_KEY                  = "";
    private static String CONSUMER_SECRET               = "";

    /**
     * Stays null until the first Facebook share and is replaced on each one; authorizeCallback
     * checks for null.
     */
    private Facebook facebook;
    private String FB_APP_ID = "";

    private LoginDialogListener listener;

    private Context context;
    private Activity activity;

    /**
     * Created by shareTwitter and replaced after a failed post with a saved token.
     */
    private Twitter twitterConnection = null;
    private OAuthHelp oHelper = null;
    /**
     * Set when the sign-in page opens and read by tweetIt when OK is pressed; a second sign-in
     * before OK replaces it.
     */
    private RequestToken requestToken = null;
    private AccessToken accessToken = null;
    private WebView webView = null;

    /**
     * The Twitter sign-in dialog; dialogForItem uses a local of the same name, so only
     * webViewDialog sets this field.
     */
    private Dialog dialog;
    private Handler handleEvent = null;

    /**
     * The item last passed to share; the Twitter and Facebook callbacks post this, not the item
     * their button captured.
     */
    private ShareItem pendingItem;

    /**
     * The context inflates views, starts choosers and reads resources; the Activity is used only
     * for Facebook authorization. All keys are read here, before any share can run.
     */
    public ShareTools(Context context, Activity a)
    {
        this.context = context;
        this.activity = a;
        this.FB_APP_ID = context.getString(R.string.facebook_appid);
        this.CONSUMER_KEY = context.getString(R.string.twitter_consumer_key);
        this.CONSUMER_SECRET = context.getString(R.string.twitter_consumer_secret);
    }

    /**
     * The item is stored before the dialog appears so the asynchronous service callbacks can read
     * it later.
     */
    public void share(ShareItem si)
    {
        pendingItem = si;
        dialogForItem(si);
    }

    /**
     * si is not read here; the post happens in LoginDialogListener.onComplete from pendingItem. A
     * new Facebook object is made on every call, so no earlier session is reused.
     */
    void shareFacebook(ShareItem si)
    {
        facebook = new Facebook(FB_APP_ID);

        listener = new LoginDialogListener();

        facebook.authorize(activity, new String [] {"publish_stream"}, -1, listener);
    }

    /**
     * Goes through the system chooser so the user picks the sending app; the subject is added only
     * when a title exists, and only FILE items attach their file as a stream URI.
     */
    void shareEmail(ShareItem si)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        if (si.getTitle() != null)
        {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, si.getTitle());
        }
        emailIntent.setType("text/xml");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, si.getEmailText());
        if (si.getType() == ShareItem.Type.FILE)
        {
            Uri uri = Uri.fromFile(si.getfile());
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        }
        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.sharetools_share_text)));

    }

    /**
     * Handler() binds to the calling thread's Looper, so the runnable posted by postToTwitter runs on
     * that same thread.
     */
    void shareTwitter(ShareItem si)
    {
        this.handleEvent = new Handler();

        // A new connection with no token each time; postToTwitter then configures it with a saved
        // token or starts sign-in.
        this.twitterConnection = new TwitterFactory().getInstance();
        oHelper = new OAuthHelp(context);

        postToTwitter();
    }

    /**
     * Wraps the three-button share layout in an AlertDialog. Each button starts its service and
     * then dismisses the picker, and Cancel only closes it. The listeners capture si, so it must
     * stay effectively final.
     */
    private void dialogForItem(ShareItem si)
    {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View layout1 = inflater.inflate(R.layout.sharetools_sharedialog, null);

        // Building Share Code
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(layout1);
        builder.setNegativeButton(context.getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Canceled.
                    }
                });

        // Created before the button listeners are set so they can capture it to dismiss the
        // picker.
        final AlertDialog dialog = builder.create();

        // The button with id sharetools_share_dialog_more starts the email chooser.
        View emailButton = layout1.findViewById(R.id.sharetools_share_dialog_more);
        emailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareEmail(si);
                dialog.dismiss();
            }
        });

        View facebookButton = layout1.findViewById(R.id.sharetools_share_dialog_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareFacebook(si);
                dialog.dismiss();
            }
        });

        View twitterButton = layout1.findViewById(R.id.sharetools_share_dialog_twitter);
        twitterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareTwitter(si);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // Callback from calling activity
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
        // facebook is null until shareFacebook runs, so calls before any Facebook share do
        // nothing; the host activity must call this from its activity result handler so the
        // library can finish login.
        if (this.facebook != null)
        {
            this.facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Sending share to Twitter
     */
    public void postToTwitter() {
        // Requires shareTwitter to have set handleEvent, oHelper and twitterConnection first, or
        // this throws NullPointerException.
        handleEvent.post(new Runnable() {
            public void run() {
                // A saved token is tried first; any TwitterException while posting falls through
                // to a fresh connection and a new sign-in.
                if (oHelper.hasAccessToken()) {
                    oHelper.configureOAuth(twitterConnection);
                    try
                    {
                        twitterConnection.updateStatus(pendingItem.getTwitterText());
                        Toast.makeText(context, R.string.sharetools_success, Toast.LENGTH_SHORT).show();
                    }
                    catch (TwitterException exception)
                    {
                        try
                        {
                            // The failed instance already carries the saved token, so a clean one
                            // is made before authorizeTwitter sets the consumer.
                            twitterConnection = new TwitterFactory().getInstance();
                            authorizeTwitter();
                        }
                        catch (TwitterException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.sharetools_error, Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    try {
                        authorizeTwitter();
                    } catch (TwitterException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.sharetools_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Asks for a request token and shows its authorization page; the flow resumes in
            // tweetIt when the dialog's OK button is pressed. Errors from setting the consumer are
            // ignored, so an instance that already has one still proceeds to sign-in.
            private void authorizeTwitter() throws TwitterException
            {
                try
                {
                    twitterConnection.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                }
                catch (Exception e)
                {
                }

                requestToken = twitterConnection.getOAuthRequestToken("");
                webViewDialog(requestToken.getAuthorizationURL(), 0);
            }
        });
    }

    private void webViewDialog(String url, int type)
    {
        RelativeLayout rl = new RelativeLayout(context);
        rl.setMinimumWidth(200);
        rl.setMinimumHeight(320);

        // Kept in a field; only this dialog uses it.
        webView = new WebView(context);
        webView.setMinimumWidth(200);
        webView.setMinimumHeight(380);

        // A plain WebViewClient keeps link navigation inside this view rather than an external
        // browser, and JavaScript is on for the sign-in page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Requesting focus on each touch lets the page's text fields take keyboard input inside
        // the dialog; returning false leaves the touch for the WebView to handle.
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus())
                            v.requestFocus();
                        break;
                }
                return false;
            }
        });

        rl.addView(webView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // This places the web view above the button so the two never overlap.
        params.addRule(RelativeLayout.ABOVE, 666);// has to match the id
        // below
        webView.setLayoutParams(params);

        // Add a button
        Button b1 = new Button(context);
        rl.addView(b1);
        b1.setId(666);// default is -1, need to return an int to match
        // with param.addrule
        b1.setText(context.getText(R.string.OK_button));

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) b1.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Converts 120 dp to pixels, rounded to nearest: at density 1.5, 120 * 1.5 + 0.5 = 180.5,
        // cast to 180.
        final float scale =
            context.getResources().getDisplayMetrics().density;
        int pixels = (int) (120 * scale + 0.5f);
        params2.width = pixels;
        b1.setLayoutParams(params2);

        // OK assumes sign-in on the page is finished; if not, the token exchange fails and tweetIt
        // shows the error toast.
        b1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                tweetIt();
                dialog.dismiss();
            }
        });
        // Assigned to the field that the OK listener reads, so that click dismisses this dialog;
        // it is set before the dialog is shown, so no click can happen first.
        dialog = new Dialog(context);
        dialog.setContentView(rl);
        dialog.setTitle(context.getResources().getString(R.string.sharetools_twitter));
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Exchanges the request token for an access token, saves it through OAuthHelp so later shares
     * skip sign-in, then posts pendingItem's Twitter text. A TwitterException at either step ends
     * with the error toast; if the exchange fails, nothing is saved.
     */
    public void tweetIt()
    {
        try
        {
            accessToken = twitterConnection.getOAuthAccessToken(requestToken);
            // Saved before posting, so the token is kept even if the status update then fails.
            oHelper.storeAccessToken(accessToken);
            twitterConnection.updateStatus(pendingItem.getTwitterText());
            Toast.makeText(context, R.string.sharetools_success, Toast.LENGTH_SHORT).show();
        }
        catch (TwitterException e)
        {
            Toast.makeText(context, R.string.sharetools_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /************** UTILITIES ***************/

    public void shareFile(ShareItem sitem)
    {
        // Unlike shareEmail, this attaches the file whatever the item type, uses a generic binary
        // type, and adds text only when the email text is non-null.
        Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);

        emailIntent.setType("application/octet-stream");
        if (sitem.getTitle() != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sitem.getTitle());
        // Add the file as an attachment
        emailIntent.putExtra(Intent.EXTRA_STREAM,
            Uri.fromFile(sitem.getfile()));
        if (sitem.getEmailText() != null)
            emailIntent.putExtra(Intent.EXTRA_TEXT, sitem.getEmailText());

        context.startActivity(Intent.createChooser(emailIntent,
                context.getResources().getString(R.string.sharetools_share_text)));
    }

    /**
     * Reads a whole file into memory; lengths over Integer.MAX_VALUE are rejected because a Java
     * array is indexed by int.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        // Get the size of the file
        long length = file.length();

        if (length > Integer.MAX_VALUE) {
            // File is too large
            throw new IOException("File is too large!");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        InputStream is = new FileInputStream(file);
        try {
            // read may return fewer bytes than asked, so the loop continues until the array is
            // full or read returns -1; a 10-byte file read as 6 and then 4 bytes ends with offset
            // 10.
            while (offset < bytes.length
                    && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
        } finally {
            // Closed in finally so the stream is released even when read throws.
            is.close();
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached when the end of the stream comes before the array fills, as when the file
            // shrank after its length was taken.
            throw new IOException("Could not completely read file "+file.getName());
        }

        return bytes;
    }


    /************* FACEBOOK HANDLER ***************/

    private final class LoginDialogListener implements Facebook.DialogListener
    {
        /**
         * Runs after a successful Facebook login. It posts pendingItem's Facebook text to me/feed,
         * or, when the item has a file that reads without error, uploads its bytes to me/photos
         * with the text as the message.
         */
        public void onComplete(Bundle values)
        {
            Bundle parameters = new Bundle();

            String method = "me/feed";

            parameters.putString("message", pendingItem.getFacebookText());
            if (pendingItem.getfile() != null)
            {
                try
                {
                    // A read failure is ignored and method stays me/feed, so a text-only post is
                    // still made.
                    byte[] picbytes = getBytesFromFile(pendingItem.getfile());
                    parameters.putByteArray("picture", picbytes);
                    method = "me/photos";
                }
                catch (Exception ioe)
                {
                }
            }

            try
            {
                // A MalformedURLException only prints a trace, so the user then sees neither
                // toast.
                facebook.request(method, parameters, "POST");
                Toast.makeText(context, context.getResources().getString(R.string.sharetools_success), Toast.LENGTH_SHORT).show();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Toast.makeText(context, context.getResources().getString(R.string.sharetools_error), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        /**
         * Login errors from the server and from the dialog both end with the same error toast.
         */
        public void onFacebookError(FacebookError error)
        {
            Toast.makeText(context, context.getResources().getString(R.string.sharetools_error), Toast.LENGTH_SHORT).show();
        }

        public void onError(DialogError error)
        {
            Toast.makeText(context, context.getResources().getString(R.string.sharetools_error), Toast.LENGTH_SHORT).show();
        }

        /**
         * Cancelling the login shows nothing and posts nothing.
         */
        public void onCancel()
        {
        }
    }

    /**
     * Handles OAuth with Twitter.
     *
     */
    public class OAuthHelp
    {

    /**
     * Token and secret are kept under these two keys in a private preferences file, so they
     * survive restarts.
     */
    private static final String APPLICATION_PREFERENCES = "tweet_preferences";
        private static final String TWEET_AUTH_KEY = "auth_key";
        private static final String TWEET_AUTH_SEKRET_KEY = "auth_secret_key";

        private String consumerKey;
        private String consumerSecretKey;

        private SharedPreferences preferences;

        private AccessToken accessToken;

        /**
         * The consumer pair and any saved token are read once here; shareTwitter makes a new
         * OAuthHelp per share, so each share sees the latest saved token.
         */
        public OAuthHelp(Context context)
        {
            this.preferences = context.getSharedPreferences(APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
            loadConsumerKeys();
            this.accessToken = loadAccessToken();
        }

        /**
         * Uses the consumer pair loadConsumerKeys takes from the CONSUMER_KEY fields read from
         * resources, the consumer the stored token was issued to.
         */
        public void configureOAuth(Twitter twitter)
        {
            twitter.setOAuthConsumer(consumerKey, consumerSecretKey);
            twitter.setOAuthAccessToken(this.accessToken);
        }

        public boolean hasAccessToken()
        {
            return (this.accessToken != null);
        }

        public void storeAccessToken(AccessToken accessToken)
        {
            // commit writes synchronously before the in-memory token is replaced.
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(TWEET_AUTH_KEY, accessToken.getToken());
            editor.putString(TWEET_AUTH_SEKRET_KEY, accessToken.getTokenSecret());
            editor.commit();
            this.accessToken = accessToken;
        }

        private AccessToken loadAccessToken()
        {
            String token = this.preferences.getString(TWEET_AUTH_KEY, null);
            String secret = this.preferences.getString(TWEET_AUTH_SEKRET_KEY, null);

            // If only one of the two keys is present, this counts as no token, and the user is
            // sent to sign in.
            if ((token != null) && (secret != null))
                return new AccessToken(token, secret);
            else
                return null;
        }
        /**
         * Copies the static outer fields, so it holds the values set by the last ShareTools
         * constructor.
         */
        private void loadConsumerKeys()
        {
            this.consumerKey = CONSUMER_KEY;
            this.consumerSecretKey = CONSUMER_SECRET;
        }
    }

}
