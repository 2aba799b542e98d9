package com.meldetec.library.extensions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Static view helpers. Every method ignores a null view, so callers can pass the result of a
 * findViewById directly.
 */
public class ViewUtils {

    public static void setVisibility(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    /**
     * The on/off look of a toggle button (activated when on). Its only callers, the intro's audio
     * button, hide the view through setVisibility, and the button must stay to turn the audio on.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) view.setActivated(visible);
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) view.setText(text);
    }

    public static void setTextColor(TextView view, int color) {
        if (view != null) view.setTextColor(color);
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) view.setOnClickListener(listener);
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        setOnClickListener(view, listener);
    }

    public static void setOnClick(View view, View.OnClickListener listener) {
        setOnClickListener(view, listener);
    }

    public static void setSelected(View view, boolean selected) {
        if (view != null) view.setSelected(selected);
    }

    public static void setSelectedState(View view, boolean selected) {
        setSelected(view, selected);
    }

    public static void setActivated(View view, boolean activated) {
        if (view != null) view.setActivated(activated);
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) view.setEnabled(enabled);
    }

    public static void setX(View view, float x) {
        if (view != null) view.setX(x);
    }

    /** The drawable (or colour) resource, or null for id 0 or an unknown id. */
    public static Drawable getDrawable(Context context, int resId) {
        if (context == null || resId == 0) return null;
        try {
            return ContextCompat.getDrawable(context, resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /** The drawable resource with the given name, or null when there is none. */
    public static Drawable getDrawable(Context context, String name) {
        if (context == null || name == null) return null;
        return getDrawable(context, context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) view.setBackground(background);
    }

    public static void setBackgroundBitmap(View view, BitmapDrawable background) {
        setBackground(view, background);
    }

    public static void applyBackground(View view, Context context, int colorRes) {
        if (view != null) view.setBackgroundColor(getColor(context, colorRes));
    }

    /** Image of an ImageView, background of any other view; an animation starts at once. */
    public static void setDrawable(View view, Drawable drawable) {
        if (view == null) return;
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
        if (drawable instanceof AnimationDrawable) ((AnimationDrawable) drawable).start();
    }

    public static void setImageResource(ImageView view, int resId) {
        if (view != null) view.setImageResource(resId);
    }

    public static void setFrameAnimation(ImageView view, AnimationDrawable animation) {
        setDrawable(view, animation);
    }

    /** A looping animation of the named drawables, each shown frameMs ms; null when none is found. */
    public static AnimationDrawable createFrameAnimation(Context context, List<String> drawableNames, int frameMs) {
        if (context == null || drawableNames == null) return null;
        AnimationDrawable animation = new AnimationDrawable();
        for (String name : drawableNames) {
            Drawable frame = getDrawable(context, name);
            if (frame != null) animation.addFrame(frame, frameMs);
        }
        if (animation.getNumberOfFrames() == 0) return null;
        animation.setOneShot(false);
        return animation;
    }

    public static Drawable createAnimation(Context context, List<String> drawableNames, int frameMs) {
        return createFrameAnimation(context, drawableNames, frameMs);
    }

    /** Plays the animation resource after startOffsetMs for durationMs, and starts the view's frame animation. */
    public static void startAnimation(View view, Context context, int animRes, long durationMs, long startOffsetMs) {
        if (view == null) return;
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        animation.setDuration(durationMs);
        animation.setStartOffset(startOffsetMs);
        view.startAnimation(animation);
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        if (drawable instanceof AnimationDrawable) ((AnimationDrawable) drawable).start();
    }

    public static void stopAnimation(View view) {
        if (view == null) return;
        view.clearAnimation();
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        if (drawable instanceof AnimationDrawable) ((AnimationDrawable) drawable).stop();
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static View findView(View root, int id) {
        return root != null && id != 0 ? root.findViewById(id) : null;
    }

    public static View findChild(View root, int id) {
        return findView(root, id);
    }

    public static View findViewByIdName(View root, String idName) {
        if (root == null) return null;
        Context context = root.getContext();
        return findView(root, context.getResources().getIdentifier(idName, "id", context.getPackageName()));
    }

    /** Sets the image of the child ImageView with the given id. */
    public static void setChildImage(View root, int childId, int drawableRes) {
        View child = findView(root, childId);
        if (child instanceof ImageView) ((ImageView) child).setImageResource(drawableRes);
    }

    /** The TextViews named String.format(idNameFormat, i) for i = 0, 1 ... up to the first missing one. */
    public static ArrayList<TextView> findTextViews(View root, String idNameFormat) {
        ArrayList<TextView> views = new ArrayList<>();
        for (int i = 0; ; i++) {
            View view = findViewByIdName(root, String.format(java.util.Locale.ENGLISH, idNameFormat, i));
            if (!(view instanceof TextView)) break;
            views.add((TextView) view);
        }
        return views;
    }

    /** One line of the text per view; the views left over are emptied. */
    public static void setTextLines(List<TextView> views, String text) {
        if (views == null) return;
        String[] lines = text != null ? text.split("\n") : new String[0];
        for (int i = 0; i < views.size(); i++) {
            setText(views.get(i), i < lines.length ? lines[i] : "");
        }
    }

    /** Loads the html when there is some; tells whether it did. */
    public static boolean loadHtml(WebView view, String html) {
        if (view == null || html == null || html.isEmpty()) return false;
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return true;
    }

    /** Sets the bundled title font (string fntDINCondBold) when the text manager has it. */
    public static void applyTypeface(TextView view) {
        JGTextManager manager = JGTextManager.getInstance();
        if (view == null || manager == null) return;
        Typeface typeface = manager.getTypeface(manager.translate("fntDINCondBold"));
        if (typeface != null) view.setTypeface(typeface);
    }

    public static void applyStyle(TextView view) {
        applyTypeface(view);
    }

    public static void setupTextView(TextView view) {
        applyTypeface(view);
    }

    public static void addGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view != null) view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view != null) view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        removeOnGlobalLayoutListener(view, listener);
    }
}
