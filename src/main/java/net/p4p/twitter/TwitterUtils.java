/*
 * Lets the user post a message with a link and a workout image to Twitter through twitter4j,
 * logging in by OAuth first when no access token is stored. The constructor reads the consumer key
 * and secret from manifest metadata and restores a saved access token from default shared
 * preferences. postTweet either opens the compose dialog directly or, when logged out, fetches a
 * request token on a worker thread and starts LoginActivity with a TwittPoster carrying the
 * pending message. Posting runs on a background thread, and its result is handed back to the UI
 * thread through a Handler. The volatile fields are shared between the UI thread and these worker
 * threads.
 */
package net.p4p.twitter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

import net.p4p.base.R;
import net.p4p.base.Utils;
import net.p4p.base.WaitingDialog;
import net.p4p.base.Workout;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtils
{
    public static final String tag = "TwitterUtils";

    /**
     * Shared-preference keys under which the access token, its secret and the user name are
     * stored; logOut removes all three together.
     */
    public static final String prefKey_accesToken = "accesToken";
    public static final String prefKey_accesTokenSecret = "accesTokenSecret";
    public static final String prefKey_userName = "userName";

    private String TWITTER_CONSUMER_KEY;
    private String TWITTER_CONSUMER_SECRET;
    public static final String OAUTH_VERIFIER = "oauth_verifier";
    public static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";
    public Context context;

    /**
     * Written from background threads as well as the UI thread, hence volatile; twitter is
     * replaced by a new client on every login state change rather than mutated.
     */
    public volatile boolean isLogedIn;
    public volatile String userName = null;
    public volatile RequestToken reqToken;
    public volatile Twitter twitter;

    public TwitterUtils(final Context context)
    {
        this.context = context;
        isLogedIn = false;
        userName = null;

        ApplicationInfo ai = null;
        try
        {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e)
        {
        }

        // Consumer credentials come from the application's manifest meta-data entries, so each app
        // that uses this class supplies its own.
        TWITTER_CONSUMER_KEY = ai.metaData.getString("twitter_consumer_key");
        TWITTER_CONSUMER_SECRET = ai.metaData.getString("twitter_consumer_secret");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String accesTokenSt = preferences.getString(prefKey_accesToken, null);
        String tokenSecretSt = preferences.getString(prefKey_accesTokenSecret, null);
        userName = preferences.getString(prefKey_userName, null);

        // Both token parts must be present to restore a session; if either is missing, or building
        // the client throws, the client stays unauthenticated and isLogedIn stays false.
        if (accesTokenSt != null && tokenSecretSt != null)
        {
            try
            {
                AccessToken accessToken = new AccessToken(accesTokenSt, tokenSecretSt);

                instanciateTwitter(accessToken);
                isLogedIn = true;
                Log.d(tag, "Log in recovered");
            } catch (Throwable e)
            {
                // logOut also wipes the stored name and token, so a broken saved session is not
                // retried on the next start.
                logOut();
                instanciateTwitter(null);
            }
        } else
        {
            instanciateTwitter(null);
        }
    }

    public String getUserName()
    {
        return new String(userName);
    }

    /**
     * Resets to a logged-out state: drops the pending request token, swaps in a client that has
     * only consumer credentials, and deletes the three stored keys with a synchronous commit
     * before clearing isLogedIn.
     */
    public void logOut()
    {
        reqToken = null;
        instanciateTwitter(null);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = preferences.edit();
        ed.remove(prefKey_accesToken);
        ed.remove(prefKey_accesTokenSecret);
        ed.remove(prefKey_userName);
        ed.commit();
        isLogedIn = false;

        Log.d(tag, "Twitter loged out");
    }

    /**
     * Shows a cancellable waiting dialog and starts a worker thread running RequestRunable, which
     * is given the listener that dismisses the dialog. reqToken is cleared first so that a stale
     * token cannot satisfy the listener's check.
     */
    public void getRequestToken(final Runnable requestTokenListener)
    {
        WaitingDialog wd = new WaitingDialog(context);
        final RequestTokenReceiveListener publishRunnable = new RequestTokenReceiveListener();
        publishRunnable.wd = wd;
        publishRunnable.onRecieveAction = requestTokenListener;

        final Runnable dialogCancelation = new Runnable()
        {
            @Override
            public void run()
            {
                // Cancelling only sets a flag; the worker thread keeps running, and the listener
                // then skips the follow-up action.
                publishRunnable.isCanceled = true;
            }
        };

        reqToken = null;
        wd.prepare(dialogCancelation);
        wd.show();

        Shared.twitterUtils = this;
        Runnable internetRnb = new RequestRunable(null, publishRunnable);
        Thread thr = new Thread(internetRnb);
        thr.start();
    }

    /**
     * Completion callback for the request-token fetch. It always dismisses the waiting dialog, and
     * runs the follow-up action only if the user did not cancel, an action was given, and reqToken
     * is now set.
     */
    private class RequestTokenReceiveListener implements Runnable
    {
        Runnable onRecieveAction;
        WaitingDialog wd;
        boolean isCanceled = false;

        @Override
        public void run()
        {
            wd.dismiss();
            if (isCanceled == false && onRecieveAction != null && reqToken != null)
            {
                Log.d(tag, "Request token finished and ready to publish");
                onRecieveAction.run();
            } else
            {
                onRecieveAction = null;
            }
        }
    }

    /**
     * When no request token is held, the login activity is launched later from the token listener
     * once the token arrives; when one is already held, it is launched at once.
     */
    public void logIn(final TwittPoster logInListener)
    {
        if (reqToken == null)
        {
            final Runnable loginRnb = new Runnable()
            {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run()
                {
                    launchLoginActivity(logInListener);
                }
            };
            getRequestToken(loginRnb);
        }

        if (reqToken != null)
        {
            launchLoginActivity(logInListener);
        }
    }

    /**
     * When logged out, the message and link are wrapped in a TwittPoster so that they survive the
     * trip through the login activity.
     */
    public void postTweet(String message, String linkUrl)
    {
        if (isLogedIn == true)
        {
            startPostingProcess(message, linkUrl);
        } else
        {
            TwittPoster twittPoster = new TwittPoster(message, linkUrl);
            logIn(twittPoster);
        }
    }

    /**
     * Passes the request token's authorization URL and the completion object to LoginActivity as
     * extras; reqToken must be non-null here. The context starts the activity.
     */
    private void launchLoginActivity(final TwittPoster loginListener)
    {
        Shared.twitterUtils = this;
        Bundle extras = new Bundle();
        extras.putString("browserUrl", reqToken.getAuthorizationURL());
        extras.putParcelable("completionParcel", loginListener);

        Intent inte = new Intent(context, LoginActivity.class);
        inte.putExtras(extras);

        context.startActivity(inte);
    }

    /**
     * With a null token the client has only consumer credentials, which is the state used for
     * obtaining a request token; with a token it can act for the user.
     */
    private void instanciateTwitter(AccessToken accesToken)
    {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
        builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);

        Configuration configuration = builder.build();
        TwitterFactory factory = new TwitterFactory(configuration);

        if (accesToken != null)
        {
            twitter = factory.getInstance(accesToken);
        } else
        {
            twitter = factory.getInstance();
        }
    }

    /**
     * Compose dialog showing who is logged in with a clickable log-out link, the message as a
     * title, the selected workout's image, and a field for extra user text.
     */
    private class TwitterDialog
    {
        private AlertDialog twitterDialog;
        private Resources res = context.getResources();

        private TextView userInfo_tv;
        private TextView title_tv;
        private ImageView imageView;
        private TextView cancel_btn;
        private TextView share_btn;
        private EditText userMessage;

        private String title;
        private String linkUrl;

        public void show()
        {
            twitterDialog.show();
        }

        public TwitterDialog(final String title, final String linkUrl)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogUI = inflater.inflate(R.layout.twitter_dialog, null);

            userInfo_tv = (TextView) dialogUI.findViewById(R.id.logedUserTv);
            title_tv = (TextView) dialogUI.findViewById(R.id.title);
            imageView = (ImageView) dialogUI.findViewById(R.id.image);
            cancel_btn = (TextView) dialogUI.findViewById(R.id.cancellButton);
            share_btn = (TextView) dialogUI.findViewById(R.id.postButton);
            userMessage = (EditText) dialogUI.findViewById(R.id.userMessage);

            int textColor = res.getColor(R.color.gray);
            int linkColor = res.getColor(R.color.lightBlue);

            String userInfoFormat = res.getString(R.string.com_facebook_loginview_logged_in_as);
            String userInfo = String.format(Locale.US, userInfoFormat, getUserName());
            String logOut = res.getString(R.string.com_facebook_loginview_log_out_action);
            // The log-out text starts one character after userInfo because of the joining space;
            // for example, a 10-character userInfo and a 7-character logOut give an 18-character
            // string, with the link span covering 11 to 18 and the gray span covering 0 to 10.
            SpannableString fullUserInfo = new SpannableString(userInfo + " " + logOut);

            fullUserInfo.setSpan(new MyCKLSpan(), userInfo.length() + 1, fullUserInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            fullUserInfo.setSpan(new ForegroundColorSpan(linkColor), userInfo.length() + 1, fullUserInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            fullUserInfo.setSpan(new ForegroundColorSpan(textColor), 0, userInfo.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            userInfo_tv.setText(fullUserInfo);
            // LinkMovementMethod is what makes the ClickableSpan respond to taps inside the
            // TextView.
            userInfo_tv.setMovementMethod(LinkMovementMethod.getInstance());

            this.title = title;
            this.linkUrl = linkUrl;

            title_tv.setText(title);
            Bitmap bmp = Utils.selectedWorkout.getTitleBitmap();
            imageView.setImageBitmap(bmp);

            ClickListener ckl = new ClickListener();
            cancel_btn.setOnClickListener(ckl);
            share_btn.setOnClickListener(ckl);

            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setView(dialogUI);

            twitterDialog = adb.create();
            // requestWindowFeature has to be called before the dialog is shown, which happens
            // later in show().
            twitterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            twitterDialog.setCanceledOnTouchOutside(true);
            twitterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        /**
         * Tapping the log-out link closes the dialog and clears the session; the dialog is not
         * reopened afterwards.
         */
        private class MyCKLSpan extends ClickableSpan
        {
            @Override
            public void onClick(View widget)
            {
                twitterDialog.dismiss();
                TwitterUtils.this.logOut();
            }
        }

        private class ClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
                if (v == cancel_btn)
                {
                    twitterDialog.dismiss();
                } else if (v == share_btn)
                {
                    final WaitingDialog wd = new WaitingDialog(context);
                    // The Handler is created in the click callback, so it is bound to the UI
                    // thread's looper, and rnb2 posted to it runs there.
                    final Handler handler = new Handler();

                    wd.show();

                    Runnable rnb = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            boolean posted = false;
                            InputStream is = null;
                            try
                            {
                                // The tweet text is the title, a blank line, whatever the user
                                // typed, a newline and the link, with the workout's title image
                                // attached as media.
                                StatusUpdate twitt = new StatusUpdate(title + "\n\n" + userMessage.getText().toString() + "\n" + linkUrl);
                                Workout wrk = Utils.selectedWorkout;

                                is = wrk.getTitleImageStream();

                                twitt.setMedia(wrk.title, is);
                                twitter.updateStatus(twitt);
                                posted = true;
                                is.close();
                            } catch (Exception e)
                            {
                                // Any failure other than "code - 187" or a network issue drops the
                                // stored login
                                String erMesage = e.getMessage();
                                boolean networkIssue = e instanceof TwitterException && ((TwitterException) e).isCausedByNetworkIssue();
                                if ((erMesage == null || erMesage.contains("code - 187") == false) && !networkIssue)
                                {
                                    logOut();
                                }
                                try
                                {
                                    if (is != null)
                                        is.close();
                                } catch (Exception closeError)
                                {
                                }
                            }
                            // posted becomes true only after updateStatus returns, so any
                            // exception before that point counts as a failure.
                            final boolean failed = !posted;

                            // Both dialogs are closed on the UI thread whether posting succeeded
                            // or failed, and a failure is told.
                            Runnable rnb2 = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    wd.dismiss();
                                    twitterDialog.dismiss();
                                    if (failed)
                                        Utils.showAlertMesage(R.string.tweet_failed);
                                }
                            };
                            handler.post(rnb2);
                        }
                    };

                    Thread thr = new Thread(rnb);
                    thr.start();
                }
            }
        }
    }

    /**
     * The message given to postTweet becomes the dialog's title and the first part of the tweet
     * text.
     */
    private void startPostingProcess(String message, String linkUrl)
    {
        TwitterDialog td = new TwitterDialog(message, linkUrl);
        td.show();
    }
}
