/*
 * Each public helper reads a colour string from SessionData through one of the four private
 * accessors and parses it with Color.parseColor. The result is applied as a background, text
 * colour, tint, fill or stroke. Parsing happens on every call with nothing cached, so an
 * unparseable configuration value throws IllegalArgumentException at the first view being styled.
 * The Create methods build new GradientDrawables through the shared shape builder and then set
 * their corners. The other drawable helpers change a shape the caller already owns.
 */
package com.brilemex.llegando.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.brilemex.llegando.data.SessionData;

/**
 * Applies the configuration's theme colours (THEME_PRIMARY_COLOR, THEME_DARK_PRIMARY_COLOR,
 * THEME_ACCENT_COLOR, THEME_TEXT_COLOR) to views and drawables.
 */
public class Style {

    /**
     * All four accessors parse the configuration string again on each call, so styling always uses
     * the current SessionData values.
     */
    private static int primary(SessionData sd) {
        return Color.parseColor(sd.getString("THEME_PRIMARY_COLOR"));
    }

    private static int darkPrimary(SessionData sd) {
        return Color.parseColor(sd.getString("THEME_DARK_PRIMARY_COLOR"));
    }

    private static int accent(SessionData sd) {
        return Color.parseColor(sd.getString("THEME_ACCENT_COLOR"));
    }

    private static int text(SessionData sd) {
        return Color.parseColor(sd.getString("THEME_TEXT_COLOR"));
    }

    /**
     * The title takes the text colour so it stays readable over the primary background.
     */
    public static void toolbar(Toolbar toolbar, SessionData sd) {
        toolbar.setBackgroundColor(primary(sd));
        toolbar.setTitleTextColor(text(sd));
    }

    public static void backgroundPrimary(View view, SessionData sd) {
        view.setBackgroundColor(primary(sd));
    }

    public static void backgroundDarkPrimary(View view, SessionData sd) {
        view.setBackgroundColor(darkPrimary(sd));
    }

    public static void backgroundAccent(View view, SessionData sd) {
        view.setBackgroundColor(accent(sd));
    }

    public static void drawablePrimary(GradientDrawable shape, SessionData sd) {
        shape.setColor(primary(sd));
    }

    public static void drawableAccent(GradientDrawable shape, SessionData sd) {
        shape.setColor(accent(sd));
    }

    /**
     * setStroke takes the width in pixels.
     */
    public static void strokeDarkPrimary(int width, GradientDrawable shape, SessionData sd) {
        shape.setStroke(width, darkPrimary(sd));
    }

    /**
     * The tint changes only the colour; the button keeps its own background drawable and shape.
     */
    public static void floatingButton(FloatingActionButton button, SessionData sd) {
        button.setBackgroundTintList(ColorStateList.valueOf(accent(sd)));
    }

    /**
     * The text colour is the same as the toolbar title's, set over the accent tint.
     */
    public static void normalButton(Button button, SessionData sd) {
        button.setBackgroundTintList(ColorStateList.valueOf(accent(sd)));
        button.setTextColor(text(sd));
    }

    /**
     * Corner radii are left to the callers, which set them right after building the shape.
     */
    private static GradientDrawable shape(int color, int stroke, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(stroke, strokeColor);
        return shape;
    }

    /**
     * Accent fill with the given corner radii (eight values, two per corner), dark primary border.
     */
    public static GradientDrawable CreateAccentRoundedBottomDrawable(int stroke, float[] radii, SessionData sd) {
        // setCornerRadii reads the values as top-left, top-right, bottom-right, bottom-left, x
        // then y for each, so {0,0,0,0,r,r,r,r} rounds only the bottom corners.
        GradientDrawable shape = shape(accent(sd), stroke, darkPrimary(sd));
        shape.setCornerRadii(radii);
        return shape;
    }

    /**
     * Dark primary fill, accent border.
     */
    public static GradientDrawable CreateDarkDrawable(int stroke, float radius, SessionData sd) {
        // setCornerRadius rounds all four corners alike; 0 gives square corners.
        GradientDrawable shape = shape(darkPrimary(sd), stroke, accent(sd));
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * Accent fill, dark primary border.
     */
    public static GradientDrawable CreateAccentDrawable(int stroke, float radius, SessionData sd) {
        GradientDrawable shape = shape(accent(sd), stroke, darkPrimary(sd));
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * White fill with an accent border (the search field).
     */
    public static GradientDrawable CreateAccentBordersDrawable(int stroke, float radius, SessionData sd) {
        // The white fill is fixed and does not come from the configuration; only the border
        // follows the theme.
        GradientDrawable shape = shape(Color.WHITE, stroke, accent(sd));
        shape.setCornerRadius(radius);
        return shape;
    }
}
