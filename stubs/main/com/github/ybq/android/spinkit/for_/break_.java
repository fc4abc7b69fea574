// Stand-in for SpinKit's spinner drawable (this name is the one the app's code uses): a plain solid disc.
package com.github.ybq.android.spinkit.for_;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class break_ extends ShapeDrawable {
    public break_() {
        super(new OvalShape());
        // A static disc here; SpinKit's drawables animate.
        getPaint().setColor(0xFF4CAF50);
    }
}
