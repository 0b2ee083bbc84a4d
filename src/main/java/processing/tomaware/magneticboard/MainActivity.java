/*
 * Hosts the MagneticBoard sketch. onCreate fills the window with a code-built FrameLayout and
 * gives it a generated id. It then hands that frame to a PFragment wrapping a new sketch, which
 * Processing draws into.
 */
package processing.tomaware.magneticboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import processing.android.PFragment;
import processing.core.PApplet;

public class MainActivity extends Activity {

    /**
     * Start and the tests read this and cast it to MagneticBoard. Each onCreate replaces it with a
     * fresh sketch.
     */
    PApplet sketch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // A frame built in code has no id until one is generated. setView below is handed this
        // frame.
        frame.setId(View.generateViewId());
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.MATCH_PARENT));
        sketch = new MagneticBoard();
        PFragment fragment = new PFragment(sketch);
        fragment.setView(frame, this);
    }
}
