public abstract class Scene extends WidgetGroup implements EventListener {

    public boolean acceptsInput;
    private boolean layoutPending;

    protected Scene(TreeNode parent, int dx, int dy, int w, int h) {
        // The offsets passed in are ignored: a scene always starts at 0,0 with no parent.
        super(parent, 0, 0, w, h);
        this.acceptsInput = true;
        this.layoutPending = false;
        this.parent = null;
    }

    public void init() {
        this.setLeft(0);
        this.setTop(0);
    }

    @Override
    public final void detach() {
        // Scenes lower on the stack repaint this area before it releases its timers and leaves the
        // navigator's stack.
        refresh();
        refreshBelow();
        super.detach();
        Navigator.removeScreen(this);
    }

    public boolean handleKeyEvent(int keyCode, int action, int flags) {
        // Flag bit 0 (the key is already handled) makes the scene ignore the key.
        if ((flags & 1) != 0)
            return false;
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 4: {
                if (!isCurrentScreen())
                    return false;
                // Actions 2 and 4 (right, left) search horizontally, 1 and 3 (up, down) vertically;
                // actions 1 and 4 step by -1, the others by +1.
                boolean horizontal = (action == 4 || action == 2);
                int dir = (action == 4 || action == 1) ? -1 : 1;
                Widget2 next = Navigator.pickChildNear(this, Navigator.focusedWidget, horizontal, dir);
                if (next != null && next != Navigator.focusedWidget) {
                    Navigator.setFocus(next);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final void showModal() {
        Navigator.showScreen(this, true);
        Navigator.runModal(this, null);
    }

    public final void setBounds(int left, int top, int w, int h) {
        // Both the old and the new area are repainted on lower scenes, so moving leaves no stale
        // pixels.
        refreshBelow();
        super.setBounds(left, top, w, h);
        refreshBelow();
    }

    // Repaints this scene's area on every scene stacked below it
    private void refreshBelow() {
        int myIdx = Navigator.screens.indexOf(this);
        // The bottom scene, or one not on the stack, has nothing beneath it.
        if (myIdx <= 0)
            return;
        for (int i = 0; i < myIdx; i++) {
            Scene s = (Scene) Navigator.screens.elementAt(i);
            s.refreshRegion(absBounds[0], absBounds[1], absBounds[2], absBounds[3]);
        }
    }
}
