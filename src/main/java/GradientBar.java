public final class GradientBar extends Animation {

    public GradientBar(Widget2 parent, Widget2 target, TreeNode towards, int endLeft, int endTop,
            int startValue2, int endValue2, boolean reverse, boolean looping) {
        super(parent, target, towards, endLeft, endTop, startValue2, endValue2, reverse, looping);
    }

    public final int getValue() {
        // The colour mix is a percentage from 0 to 100 of progress past baseValue; before that it
        // stays at the start colour.
        int t = progress > baseValue ? ((progress - baseValue) * 100) / span : 0;
        if (reversed) {
            // Both colours get full alpha before mixing, and reversed swaps the ends.
            return Game.interpolateColor(endValue | 0xff000000, startValue | 0xff000000, t);
        } else {
            return Game.interpolateColor(startValue | 0xff000000, endValue | 0xff000000, t);
        }
    }
}
