/*
 * Cycles a view's background through a list of drawables without end. start begins at index 0.
 * Each transitionTo call sets a two-layer TransitionDrawable, starts it, and posts itself on the
 * handler to run again once that fade's duration has passed. stop clears every pending post, which
 * ends the chain.
 */
package net.solralix.wouldyourather;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Random;

public class BackgroundCycler {

    private final Context appContext;
    private final View view;
    private final int[] drawableIds;
    private final Random random;
    private final Handler handler;

    public BackgroundCycler(View view, int[] drawableIds) {
        this.appContext = view.getContext().getApplicationContext();
        this.view = view;
        this.drawableIds = drawableIds;
        this.random = new Random();
        // new Handler() binds to the calling thread's Looper, so the cycler must be built on a
        // thread with one, normally the UI thread, where the posted steps then run.
        this.handler = new Handler();
    }

    private void transitionTo(final int fromIndex, final int toIndex, final int duration) {
        // Only the target index wraps, because fromIndex is always 0 or an earlier nextIndex and
        // so is already in range. With three ids, the step from 2 asks for 3 and gets 0.
        final int nextIndex = toIndex >= drawableIds.length ? 0 : toIndex;

        Drawable layerOne = ContextCompat.getDrawable(appContext, drawableIds[fromIndex]);
        Drawable layerTwo = ContextCompat.getDrawable(appContext, drawableIds[nextIndex]);

        TransitionDrawable crossfader = new TransitionDrawable(new Drawable[] { layerOne, layerTwo });
        view.setBackgroundDrawable(crossfader);
        // With cross-fade off, the first layer stays opaque while the second fades in over it.
        crossfader.setCrossFadeEnabled(false);
        crossfader.startTransition(duration);

        handler.postDelayed(new Runnable() {
            public void run() {
                int nextDuration = 8000 + random.nextInt(4001);
                transitionTo(nextIndex, nextIndex + 1, nextDuration);
            }

        }, duration);
    }

    public void start() {
        // nextInt(4001) yields 0 to 4000, so every fade lasts 8000 to 12000 ms inclusive.
        final int durationMillis = 8000 + random.nextInt(4001);
        transitionTo(0, 1, durationMillis);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

}
