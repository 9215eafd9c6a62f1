public final class GradientBar extends Animation {

    public GradientBar(Widget2 animatedWidget, Widget2 listener, TreeNode property, int startColor, int endColor,
            int delay, int span, boolean looping, boolean pingPong) {
        super(animatedWidget, listener, property, startColor, endColor, delay, span, looping, pingPong);
    }

    public final int getValue() {
        // The colour mix is a percentage from 0 to 100 of progress past the delay; before that it
        // stays at the start colour.
        int t = progress > delay ? ((progress - delay) * 100) / span : 0;
        if (reversed) {
            // Both colours get full alpha before mixing, and reversed swaps the ends.
            return Game.interpolateColor(endValue | 0xff000000, startValue | 0xff000000, t);
        } else {
            return Game.interpolateColor(startValue | 0xff000000, endValue | 0xff000000, t);
        }
    }
}
