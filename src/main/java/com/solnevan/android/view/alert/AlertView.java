/*
 * Shows an alert by inflating one alert layout and attaching it to a host ViewGroup, then
 * detaching it again. The constructor inflates and wires the views through initViews, and the
 * fluent setters fill the title and content. show adds the view to rootView after applying a
 * default title, an optional full-width panel and an optional fragment in the custom container.
 * hide removes it, optionally after a fade. isShowing reads attachment from rootView, the cancel
 * button hides the alert and notifies AlertViewListener, and findAlertView recovers the instance
 * from any descendant view through a view tag.
 */
package com.solnevan.android.view.alert;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solnevan.android.R;

public class AlertView implements View.OnClickListener
{
    /**
     * Root of the inflated alert layout; this is the view that show adds to rootView and hide
     * removes from it.
     */
    protected View alertView;
    protected TextView titleTextView;
    protected TextView contentTextView;
    protected FrameLayout customViewContainer;

    /**
     * Set by setCustomViewFragment; when true, show stretches the main panel to the parent's
     * width.
     */
    protected boolean isFullScreen = false;

    protected Context context;
    /**
     * Host that show attaches alertView to; hide and isShowing both read it.
     */
    protected ViewGroup rootView;

    protected AlertViewListener alertViewListener;

    protected Fragment customViewFragment;

    protected FragmentActivity fragmentActivity;

    /**
     * With a null rootView, an Activity context falls back to its window decor view. initViews
     * runs last, so subclasses overriding it can already use context.
     */
    public AlertView(Context context, ViewGroup rootView)
    {

        this.context = context;

        if(rootView == null)
        {
            if(context instanceof Activity)
            {
                // if it doesn't give a view, use activity's decorView by default.
                this.rootView = (ViewGroup)((Activity)context).getWindow().getDecorView();
            }
        }
        else
        {
            this.rootView = rootView;
        }

        initViews();
    }

    public AlertView(Activity activity)
    {
        this(activity, (ViewGroup)activity.getWindow().getDecorView());
    }

    public AlertView setTitleAndContent(String title, String content)
    {
        titleTextView.setText(title);

        // Empty or null content hides the content view; nothing in these setters makes it visible
        // again.
        if(TextUtils.isEmpty(content))
        {
            contentTextView.setVisibility(View.GONE);
        }
        else
        {
            contentTextView.setText(content);
        }

        return this;
    }

    public AlertView setTitleAndContent(int titleStringResource, int contentStringResource)
    {
        // A resource id of 0 or less means no resource: the title keeps its current text, while a
        // missing content id hides the content view.
        if(titleStringResource > 0)
        {
            titleTextView.setText(titleStringResource);
        }

        if(contentStringResource > 0)
        {
            contentTextView.setText(contentStringResource);
        }
        else
        {
            contentTextView.setVisibility(View.GONE);
        }

        return this;
    }

    public void show(boolean animated)
    {
        // Returning early keeps addView below from being called on a view that already has a
        // parent, which would throw IllegalStateException.
        if(isShowing())
        {
            return;
        }

        // by default, it uses the Info string as its title.
        if(TextUtils.isEmpty(titleTextView.getText()))
        {
            titleTextView.setText(R.string.Info);
        }

        if(isFullScreen)
        {
            final RelativeLayout main = alertView.findViewById(R.id.alertMainView);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            main.setLayoutParams(params);
        }

        // commitAllowingStateLoss only schedules the transaction, so it executes after addView
        // below has attached customViewContainer.
        if(customViewFragment != null && fragmentActivity != null)
        {
            fragmentActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.customViewContainer, customViewFragment).commitAllowingStateLoss();
        }

        rootView.addView(alertView);

        if(animated)
        {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fadein);
            alertView.startAnimation(animation);
        }
    }

    public void hide(boolean animated)
    {
        if(!isShowing())
        {
            return;
        }

        if(animated)
        {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fadeout);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // remove the view after the animation callback has returned
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Until this posted removal runs, alertView stays a child of rootView
                            // and isShowing still returns true.
                            rootView.removeView(alertView);
                        }
                    });

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            alertView.startAnimation(animation);
        }
        else
        {
            rootView.removeView(alertView);
        }
    }

    /**
     * True exactly when alertView is a direct child of rootView, since indexOfChild returns -1
     * otherwise.
     */
    public boolean isShowing()
    {
        return(rootView.indexOfChild(alertView) > -1);
    }

    protected void initViews()
    {
        // Inflated without a parent, so alertView stays detached until show adds it.
        alertView = LayoutInflater.from(context).inflate(R.layout.alert_view, null);
        // Tag read back by findAlertView to map any descendant view to this instance.
        alertView.setTag(R.id.tag_alertview, this);

        titleTextView = (TextView) alertView.findViewById(R.id.titleTextView);
        contentTextView = (TextView) alertView.findViewById(R.id.contentTextView);
        customViewContainer = (FrameLayout) alertView.findViewById(R.id.customViewContainer);

        View cancelButton = alertView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        // Cleared so that show can detect an unset title and fall back to the default string.
        titleTextView.setText(null);
        contentTextView.setText(null);
    }

    public Fragment getCustomViewFragment()
    {
        return customViewFragment;
    }

    public void setCustomViewFragment(final FragmentActivity fragmentActivity, Fragment customViewFragment)
    {
        setCustomViewFragment(fragmentActivity, customViewFragment, false);
    }

    /**
     * Only stores the values; the fragment is placed and the width applied at the next show.
     */
    public void setCustomViewFragment(final FragmentActivity fragmentActivity,
                                    Fragment customViewFragment, boolean isFullScreen)
    {
        this.fragmentActivity = fragmentActivity;
        this.customViewFragment = customViewFragment;

        this.isFullScreen = isFullScreen;
    }

    public TextView getTitleTextView()
    {
        return titleTextView;
    }

    public TextView getContentTextView()
    {
        return contentTextView;
    }

    public View getAlertView()
    {
        return alertView;
    }

    public AlertViewListener getAlertViewListener()
    {
        return alertViewListener;
    }

    public AlertView setAlertViewListener(AlertViewListener alertViewListener)
    {
        this.alertViewListener = alertViewListener;

        return this;
    }

    @Override
    public void onClick(View view)
    {
        // The alert is removed without animation before the listener runs, so the listener sees
        // isShowing() return false.
        if(view.getId() == R.id.cancelButton)
        {
            hide(false);

            if(alertViewListener != null)
            {
                alertViewListener.cancelAlertView();
            }
        }
    }

    public static AlertView findAlertView(View view)
    {
        // Starts at the view's parent, not the view itself, and climbs while the parent is a View.
        // It returns the first ancestor carrying the tag, or null at the top; for example, a
        // button inside an alert reaches that alert's alertView and returns its owner.
        while(view.getParent() instanceof View) {
            view = (View) view.getParent();

            if(view.getTag(R.id.tag_alertview) != null)
            {
                return (AlertView)view.getTag(R.id.tag_alertview);
            }
        }

        return null;
    }

    public interface AlertViewListener
    {
        void cancelAlertView();
    }
}
