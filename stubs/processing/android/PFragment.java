/*
 * Stand-in for Processing for Android's processing.android.PFragment, which no registry here
 * serves: the fragment that hosts a sketch. It gives the sketch its activity and a surface view
 * (the display's size, then settings() and the sketch's onCreate), shows the sketch's frame there,
 * hands its touches to surfaceTouchEvent, and passes on onResume and onPause.
 * Only the members that this app calls.
 */
package processing.android;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import processing.core.PApplet;

public class PFragment extends Fragment {
    private final PApplet sketch;

    public PFragment(PApplet sketch) {
        this.sketch = sketch;
    }

    /** Puts this fragment, and so the sketch, into the view (which needs an id). */
    public void setView(View view, Activity activity) {
        activity.getFragmentManager().beginTransaction().add(view.getId(), this).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(getActivity()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (w != sketch.width || h != sketch.height) sketch.size(w, h);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawBitmap(sketch.g.pixels, 0, sketch.g.width, 0, 0, sketch.g.width, sketch.g.height, true, null);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return sketch.surfaceTouchEvent(event);
            }
        };
        sketch.initSurface(getActivity(), surface);
        sketch.onCreate(savedInstanceState);
        return surface;
    }

    @Override
    public void onResume() {
        super.onResume();
        sketch.onResume();
    }

    @Override
    public void onPause() {
        sketch.onPause();
        super.onPause();
    }
}
