/*
 * Decodes the GIF once when the view is inflated. On each draw it picks the frame from the
 * milliseconds since the first draw, modulo the GIF's length, draws that frame centred, and
 * invalidates itself so drawing repeats.
 */
package com.telritro.graduation9.english;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

// Plays the animated GIF res/raw/graduation_gif in a loop.
public class GifViewImage1 extends View {

    private Movie movie;
    private long movieStart;

    public GifViewImage1(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        movie = Movie.decodeStream(getResources().openRawResource(R.raw.graduation_gif));
        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        // A GIF that could not be decoded leaves the view empty.
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A reported length of 0 would divide by zero, so 1000 ms is used instead; e.g. with a
        // 1000 ms GIF, 2500 ms elapsed gives frame time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
        invalidate();
        
    }

}
