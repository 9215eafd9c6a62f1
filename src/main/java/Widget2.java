/*
 * Base widget node: holds a position relative to the parent, derives absolute bounds by walking
 * ancestors, collects dirty areas with refreshRegion and drains them with paint. Tree walks run
 * without recursion over two static stacks that all widgets share, sized by resizeBuffers. Focus
 * linking points ancestor focusChild entries at one widget, and the input handlers post events 1
 * to 4 (focus lost, focus gained, open, fire) through Navigator. Properties live in a per-widget
 * table, except left, top, width and height, which map onto the geometry fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the widget tree. absBounds holds the absolute position, and dirtyRect holds the
 * pending dirty area that paint() draws and then clears.
 */
public abstract class Widget2
{   
    public final TreeNode store;                    
   
    public WidgetGroup              parent;    
    private int                     left, top;
    protected int                   width, height;
    /**
     * Screen position as {x, y, w, h}: x and y are left and top summed over the widget and all its
     * ancestors, filled in by updateBounds.
     */
    int[] absBounds;
    public boolean disabled   =false;                               
    public boolean takesPointer=false;                        
    public boolean takesFocus =false ;                       
    /**
     * Id of a timer found through Navigator.findTimer; -1 means none is tracked.
     */
    private int     touchId     =-1;              
    private boolean pressing  =false;
    public int eventArg=0;                          
    /**
     * Shared by every tree walk. boundsStack holds five ints per node slot (128 × 5 = 640) because
     * refreshRegion pushes a rectangle and a direction flag with each node.
     */
    private static Widget2[] nodeStack = new Widget2[128];    
    private static int[] boundsStack= new int[640];            
    public boolean opaque;                        
    public int[] dirtyRect;                        
    private static int[] rectBuffer = new int[4];    
    private Object[] props=TreeNode.createTable();

    protected Widget2(TreeNode store, int left, int top, int w, int h) {
        this.store = store;
        this.left=left;
        this.top=top;
        this.width = w;
        this.height=h;
        // Until updateBounds runs under a parent, these hold the relative values. dirtyRect starts
        // as the whole area, so a new widget is painted on the next pass.
        this.absBounds = new int[] {left, top, w, h};
        this.opaque =false;
        this.dirtyRect = new int[] { left, top, w, h };

        WidgetPainter.restoreCachedValues(this, WidgetPainter.fillKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.gradientKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.tileKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.frameKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.centerKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.outlineKey);
    }


    public final boolean setLeft(final int newLeft)
    {
        if (this.left == newLeft)
            return false;
        setBounds(newLeft, this.top, this.width, this.height);
        return true;
    }

    public final boolean setTop(final int newTop)
    {
        if (this.top == newTop)
            return false;
        setBounds(this.left, newTop, this.width, this.height);
        return true;
    }
    /**
     * A non-positive size is computed from the other one: width first, from the requested height,
     * then height from the resolved width. setSize(0, 20) gives w = computeWidth(20) and keeps h =
     * 20. When the result matches the current size, nothing changes and false is returned.
     */
    public boolean setSize(int w, int h)
    {
        if (w <= 0)
            w = computeWidth(h);
        if (h <= 0)
            h = computeHeight(w);
        if (this.width == w && this.height == h)
            return false;
        setBounds(this.left, this.top, w, h);
        return true;
    }

    public void setBounds(int left, int top, int w, int h)
    {
        // The old area is refreshed in the parent before the fields change, so the vacated region
        // repaints; the refresh after updateBounds marks the new one.
        if (this.parent != null)
            this.parent.refreshRegion(this.absBounds[0], this.absBounds[1], this.absBounds[2], this.absBounds[3]);

        this.left = left;
        this.top = top;
        this.width = w;
        this.height = h;
        updateBounds();
        refresh();
    }

    public final void updateBounds()
    {
        // Preorder walk: a parent's absBounds is finished before its children are pushed, so each
        // child adds already-correct parent values. A parent at (10, 20) with a child at left 5,
        // top 3 gives the child (15, 23).
        int i=1;
        Widget2.nodeStack[ 0 ] = this;
        while (i> 0){
        
       
            final Widget2 widget = Widget2.nodeStack[--i];
            
            Widget2.nodeStack[i] = null;
            widget.absBounds[0]= widget.left;
            widget.absBounds[1] = widget.top;
            widget.absBounds[2] =widget.width;
            widget.absBounds[3] = widget.height;
            
            if (widget.parent != null)
            {
                widget.absBounds[0] += widget.parent.absBounds[0];
                widget.absBounds[1] += widget.parent.absBounds[1];
            } 
            // Dirty areas are emptied because they may hold coordinates of the old position;
            // setBounds refreshes afterwards.
            Navigator.setEmptyRect( widget.dirtyRect);
            
            if (widget instanceof WidgetGroup){
                final WidgetGroup group = (WidgetGroup)widget;
                final int childCnt = group.childCount();
                for (int j = 0; j < childCnt; j++)
                { final Widget2 child = group.getChild(j);
                    Widget2.nodeStack[i++] = child;
                }
            }
        }
    }
    
    public final int getLeft(){return this.left;}

    public final int getTop(){return this.top;}
    
    public final int getWidth2()      {        return this.width;    }

    public final int getHeight2()        {        return this.height;    }


    public abstract int computeWidth(int height);

    public abstract int computeHeight( int width);
  /**
   * Adds p2 steps of scaleUnits(80, 1), about 8% of the smaller scale dimension. With a minimum of
   * 240 the step is 20, so offsetByScale(5, 2) is 45.
   */
  public static int offsetByScale( final int offset, final int p2)
    {        return offset + p2 * Widget2.scaleUnits( 80, 1);    }

    /**
     * Gives the same result as offsetByScale; reserved is not read.
     */
    public int offsetByScaleAt(final int offset, final int reserved, final int units)
    {
        return offset + units * Widget2.scaleUnits(80, 1);
    }

    // Iterative depth-first paint; boundsStack remembers the stack depth at which each group's clip gets popped.
    public final void paint( final Graphics g)
    {

        // Pops a node and paints it if its dirtyRect is not empty. For a group it then clips to
        // the group's absBounds and pushes the children in reverse, so child 0 is painted first
        // and later children are drawn over it.
        Widget2.nodeStack[ 0] = this;
        int p = 1;
        int n = 0;
       
        while ( p > 0) {
            final Widget2 widget = Widget2.nodeStack[--p];
            Widget2.nodeStack[ p] = null;
            boolean clipSet=false;
            if (widget != null && !Navigator.isEmptyRect( widget.dirtyRect)) {
                // With an empty current clip nothing is drawn, but dirtyRect is still cleared
                // below.
                if (Game.clipW > 0 && Game.clipH > 0) {
                    Navigator.pushClip( g, widget.dirtyRect[ 0], widget.dirtyRect[ 1], widget.dirtyRect[ 2], widget.dirtyRect[ 3]);
                    // Only a parent with clipsChildren set may add its own clip; the extra pop
                    // runs only when paintChild reports that it pushed one.
                    if (widget.parent != null && widget.parent.clipsChildren)
                        clipSet = widget.parent.paintChild( g, widget);
                    // Checked again because the parent clip may have left no area.
                    if (Game.clipW> 0 && Game.clipH> 0)
                    	 WidgetPainter.getInstance().paintWidget(g, widget);
                    if (clipSet)
                        Navigator.popClip( g);
                    Navigator.popClip( g);
                    
                }
                Navigator.setEmptyRect( widget.dirtyRect);
            }
            // Groups are descended even when they are not dirty, since their children carry their
            // own dirty areas.
            if (widget instanceof WidgetGroup){
                final WidgetGroup wgroup = (WidgetGroup)widget;
                Navigator.pushClip( g, wgroup.absBounds[ 0], wgroup.absBounds[ 1], wgroup.absBounds[ 2], wgroup.absBounds[ 3]);
                // Records the stack height before the children go on; once p drops back to it, the
                // whole subtree is done. A group at p = 0 with three leaf children raises p to 3,
                // and its clip is popped after the third child. A group with no children pops its
                // clip right away, and the inner loop can pop several clips when nested groups end
                // together.
                Widget2.boundsStack[ n++] = p;
                final int n2 = wgroup.childCount();
                for (int j = n2 - 1; j >= 0; --j) {
                    final Widget2 elem = wgroup.getChild(j);
                    Widget2.nodeStack[ p++] = elem;
                }
                
            }
            
            while (n > 0 && Widget2.boundsStack[n-1] == p) {
                --n;
                Navigator.popClip( g);
            }
        }
    }

    public void detach()
    {
        // Only cancels the timers registered for this widget with Navigator.
        Navigator.cancelTimersFor(this);
    }

    public final boolean containsPoint( final int x, final int y)
    {
    	
        boolean flag;
        // Half-open test: with absBounds (10, 10, 5, 5), x = 14 is inside and x = 15 is not.
        if (x >= this.absBounds[ 0] && x < this.absBounds[ 0] + this.absBounds[ 2] && y >= this.absBounds[ 1] && y < this.absBounds[ 1] + this.absBounds[ 3]) {
            flag = true;
        }
        else        {           flag=false;         }
        
        return flag;
    }

    public boolean isFocusable()
    {
        if (this .takesFocus&& !isDisabled()){     return true;}
        return false;
    }

    public final boolean acceptsPointer()
    {
       
        if ( takesPointer && !isDisabled()){        return true;    }
        
        return false;
    }

    public final boolean isDisabled()
    {
        
        // A widget counts as disabled when its own flag is set or an ancestor is disabled; a widget
        // with no parent depends on its own flag alone.
        if ( !disabled && ( parent== null || !this.parent.isDisabled())){        return false;}
            
        return true;
    }

    /**
     * Completes the tracked timer if Navigator still finds it, and clears touchId in every case.
     */
    private void releasePointer() {
        if (touchId >= 0) {
            final Widget lac = Navigator.findTimer( this.touchId);
            if (lac != null)
                lac.complete();
        }
        this.touchId=-1;
    }

    /**
     * The pointer is released before the fire event (type 4) is posted, and then the event queue
     * is processed right away.
     */
    public void fire(){    this.releasePointer();   Navigator.postEvent( this, 4);  Navigator.processEvents();     }


    public boolean handleKeyEvent(int eventType, int keyId, final int primaryKey)
    {
    	
        // Key 9 fires the widget only when modifier bit 0 is clear and bit 2 is set.
        if (keyId == 9 && (primaryKey & 0x1) == 0x0 && (primaryKey & 0x4) != 0x0){this.fire();    return true;}
       
        return false;
    }

    public boolean onKeyRelease( int eventType, int keyId, int primaryKey)    {        return false;    }

    public void open(){  Navigator.postEvent(this, 3);   Navigator.processEvents(); }

    private void trackPointer(final int x, final int y, final int startX, final int startY)
    {
       
        
        if (!pressing){
            return;
        }
             
        // The slop is scaleUnits(20, 0): 2% of the smaller scale dimension, rounded up, and
        // possibly 0; with 240 it is 5 pixels. Moving further than that from the start, leaving
        // the bounds or being clipped away by any ancestor ends the press.
        final int s = scaleUnits(20, 0);
        if (Game.abs(x - startX)> s || Game.abs(y - startY)> s || !containsPoint(x, y) || !this.isVisibleBetween(x, y, 1, 1, null)){
            pressing=false;
             return;
        }
                
    }
    

    public boolean onPointerPressed(final int x, final int y, final boolean isTouch)
    {
        // Touch presses are left to other handlers; any other press drops a tracked timer and
        // starts a new press.
        if (isTouch){
            return false;
        }
               
        releasePointer();
        pressing=true;
        return true;
    }


    public boolean onPointerDragged( final int x, final int y, final int px, final int py,final boolean scroll)
    {
 
        trackPointer(x, y, px, py);
        
        // Always returns false. While the press holds, the tracked timer's animation keeps
        // running; once the press ends, the timer is completed and forgotten.
        Widget lac=null;
        if ( touchId >= 0){
            lac = Navigator.findTimer(this.touchId);
             }
            
        if (lac != null){   
            if ( pressing) {
                WidgetPainter.startAnimation(lac);
                    }
            else  {
                lac.complete();
                this.touchId =- 1;
            }
        }
        
        return false;
    }


    public boolean onPointerReleased(final int x, final int y, final int px, final int py, final boolean scroll)
    {
        
        // A scroll gesture cancels the press, so the release does not open the widget.
        if (scroll){        this.pressing=false;    }
        
       trackPointer(x, y, px, py);
        Widget lac;
        if (this.touchId >= 0) {
            lac = Navigator.findTimer( this.touchId);
            } 
        
        else {
        lac = null;      }
        
        // A press that lasts through the release opens the widget with event type 3; otherwise the
        // press animation is completed and dropped.
        if (this.pressing) {
            if (lac != null) {
                WidgetPainter.rewindAnimation(lac);
    		}
            open();
            return true;
        }
        
        else{
            if (lac != null) {
                lac.complete();
                this.touchId =-1;
        }
            return false;
        }
            }

    public void onParentChanged( final WidgetGroup from, final WidgetGroup to)
    {
        refresh();
    }

    public void focusGained()
    {
        
        // Refreshes here only when linkToAncestors has not already refreshed; then posts event 2.
        if (!linkToAncestors(true)){
            refresh();  }
        
        Navigator.postEvent(this, 2);
    }

    public void onAncestorFocusGained( final WidgetGroup ancestor){ }

    public void focusLost()
    {refresh();
        Navigator.postEvent(this, 1);
    }

    public void onAncestorFocusLost( final WidgetGroup ancestor){}

    public final Scene findScreen()
{
	
	// Returns the nearest Scene, counting the widget itself, or null when none is found up the
	// chain.
	Widget2 widget=this;
	while (widget!=null) {
         if ((widget instanceof Scene))
        	return (Scene)widget;
         widget=widget.parent;
    }
	return null;
}

    
    public final boolean isCurrentScreen()    {
        Scene screen;
        // True only when the owning Scene is the one Navigator reports on top.
        if ((screen = findScreen()) != null && screen == Navigator.topScreen()) {
            return true;
        }
      
        return false;
    }


    public final boolean isVisibleBetween( final int x, final int y, final int w, final int h, final WidgetGroup ancestor)
    {
      
        // The probe rectangle is clipped by each widget's absBounds from this one upward. The walk
        // stops before ancestor (null walks to the root) or as soon as nothing is left. It uses
        // the shared rectBuffer.
        rectBuffer[ 0] = x;
        rectBuffer[ 1] = y;
        rectBuffer[ 2] = w;
        rectBuffer[ 3] = h;
        Widget2 widget = this;
        while (!Navigator.isEmptyRect( rectBuffer) && widget!= null && widget!= ancestor) {
            final int[] bounds = widget.absBounds;

            Navigator.clipRectTo( rectBuffer, bounds[ 0], bounds[ 1], bounds[ 2], bounds[ 3]);
            
            widget = widget.parent;
            
        }
        if (!Navigator.isEmptyRect( rectBuffer))
            return true;
        else return false;
    }


    public final boolean isLinked()
    {
        // True when any ancestor, at any depth, names this widget as its focusChild.
        WidgetGroup parent=this.parent;
        while (parent!= null) {
            if (parent.focusChild == this) {
                return true;
            }

            parent=parent.parent;
        }
        
        return false;
    }
    public final boolean linkToAncestors(final boolean clearOther)
    
        {
        // First pass, bottom-up: every ancestor whose focusChild is another widget gives that link
        // up. If no group between that widget and this ancestor also points to it, all of that
        // widget's links are cleared. Otherwise only this ancestor's entry is dropped and the
        // widget is repainted.
        if (clearOther) {
            WidgetGroup parent = this.parent;
           
            while (parent != null) {
            	
                final Widget2 focusChild = parent.focusChild;
                
                if (focusChild != null && focusChild != this) {
                    boolean onlyPath = true;
               
                    
                    WidgetGroup parent2 = focusChild.parent;
                    while (parent2!= null) {
                        if ( parent2== parent) {
                            break;
                        }
                        if (parent2.focusChild == focusChild) {
                            onlyPath = false;
                            break;
                        }
                        parent2=parent2.parent;
                    }
                  
                    if (onlyPath)   focusChild.unlinkFromAncestors();
                    else  {
                        focusChild.refresh();
                        parent.setFocusChild(null);
                    }
                }
                
                parent = parent.parent;
            }
        }
        // Second pass: only ancestors with no focusChild are pointed at this widget, so entries
        // naming others survive when clearOther is false. The result is true only if a new link
        // was made.
        boolean b = false;
        
        WidgetGroup parent3 = this.parent;
        while (parent3!= null) {
            if (parent3.focusChild == null) {
                parent3.setFocusChild(this);
                b = true;
            }
            parent3= parent3.parent;
        }
        
        if (b) {
            refresh();
        }
        
        return b;
    }


    public final boolean unlinkFromAncestors()
{
	
	 // Clears every ancestor entry that names this widget and repaints once if any was cleared.
	 boolean b=false;
	
	 
	 WidgetGroup widgetGp=this.parent;
	 while (widgetGp!=null)   {
		 
		 if (widgetGp.focusChild ==this) {
			  widgetGp.setFocusChild(null);
	     b = true;
			}
		 
		 widgetGp = widgetGp.parent;
			 }
	 
	 if (b)   refresh();
	 
	 return b;
} 
  

    /**
     * 0 means disabled, 1 means focused, 2 means linked from an ancestor, and -1 means none of
     * these. The first match wins.
     */
    public final int getStatus() {
        if (isDisabled()) {
            return 0;
        }
        if ( Navigator.focusedWidget== this) {
            return 1;
        }
        if (isLinked()) {
            return 2;
        }
        return -1;
    }


    public final boolean refresh()
    {
        
        // Marks the whole own area dirty, with upward propagation allowed.
        return refreshRegion(absBounds[0], absBounds[1], absBounds[2], absBounds[3]);
    }

   
    /**
     * Grows dirtyRect by the part of the given area that overlaps each widget. The change is
     * pushed down to children (flag 0) and up to parents (flag 1) until an opaque one stops it, and
     * nothing is pushed past a widget whose dirty area stays the same.
     */
    public final boolean refreshRegion( final int pl, final int pt, final int pw, final int ph)
    {
        boolean b = false;
        Widget2.nodeStack[0] = this;
        int i = 1;
        
        // Each stack frame is five ints: l, t, w, h and a flag. The starting flag 1 lets the first
        // widget also pass the area to its parent.
        Widget2.boundsStack[0] =pl;
        Widget2.boundsStack[1] =pt;
        Widget2.boundsStack[2] =pw;
        Widget2.boundsStack[3] =ph;
        Widget2.boundsStack[4] = 1;
         int p = 5;
      
        
        while ( i> 0) {
           final Widget2 widget2 =nodeStack[--i];
            Widget2.nodeStack[ i] = null;
            // Read back in the reverse order of pushing.
            final boolean onlyPhase = boundsStack[--p] != 0;
            final int h = Widget2.boundsStack[--p];
            final int w = Widget2.boundsStack[--p];
            final int t = Widget2.boundsStack[--p];
            final int l = Widget2.boundsStack[--p];
            
            // A widget outside the region is skipped, and nothing passes through it.
            if ( Game.rectsOverlap(l, t, w, h, widget2.absBounds[ 0], widget2.absBounds[ 1], widget2.absBounds[ 2], widget2.absBounds[ 3])){
                if ( widget2.dirtyRect[ 2]!= w || widget2.dirtyRect[ 3]!= h ||widget2.dirtyRect[ 0]!= l || widget2.dirtyRect[ 1]!= t){
                    // The new dirty area is absBounds clipped to the region, then unioned with the
                    // old dirtyRect. Clipping (0, 0, 100, 50) to (80, 40, 40, 40) leaves (80, 40,
                    // 20, 10). Only a real change is stored and passed on.
                    Navigator.copyRect( Widget2.rectBuffer, widget2.absBounds);
                    
                    Navigator.clipRectTo( Widget2.rectBuffer, l, t, w, h);
                    Navigator.unionRect(Widget2.rectBuffer, widget2.dirtyRect[ 0], widget2.dirtyRect[ 1], widget2.dirtyRect[ 2], widget2.dirtyRect[ 3]);
                    if (!Navigator.rectsEqual(rectBuffer, widget2.dirtyRect)){
                    b = true;
                    Navigator.copyRect(widget2.dirtyRect, rectBuffer);
                    final int[] dirtyArea = widget2.dirtyRect;
                   
                    final boolean instance = widget2 instanceof WidgetGroup;
                    
                    if (instance) {
                        final WidgetGroup wgroup = (WidgetGroup)widget2;
                        final int n4 = wgroup.childCount();
                        for (int j= 0; j< n4; ++j) {
                            Widget2.nodeStack[ i++] = wgroup.getChild(j);
                            Widget2.boundsStack[ p++] = dirtyArea[ 0];
                            Widget2.boundsStack[ p++] = dirtyArea[ 1];
                            Widget2.boundsStack[ p++] = dirtyArea[ 2];
                            Widget2.boundsStack[ p++] = dirtyArea[ 3];
                            // Children get flag 0 so they never send the area back up, which keeps
                            // the walk from bouncing between levels. Each child clips the group's
                            // whole dirty area to its own bounds.
                            Widget2.boundsStack[ p++] = 0;
                        }
                    }
                    // An opaque widget hides what is behind it, so its parent is not marked.
                    if (onlyPhase && widget2.parent!= null && !widget2.opaque) {
                        nodeStack[ i++] =widget2.parent;
                        boundsStack[ p++] = dirtyArea[ 0];
                        boundsStack[ p++] = dirtyArea[ 1];
                        boundsStack[ p++] = dirtyArea[ 2];
                        boundsStack[ p++] = dirtyArea[ 3];
                        boundsStack[ p++] = 1;
                    }
                    }
                }
            }
        }
        return b;
    }

    public final boolean setProp( final TreeNode key, final Object obj)    {        return setPropInternal(key, obj, true, false);   }

    /**
     * One shared box: getProp returns it for geometry keys, so callers read element 0 before the
     * next call overwrites it.
     */
    private static int[] intBox = new int[1];

    public final Object getProp( final TreeNode key)
    {
        if ( key == WidgetPainter.leftKey) { Widget2.intBox[0] = this.left; return Widget2.intBox; }
        if ( key == WidgetPainter.topKey) { Widget2.intBox[0] = this.top; return Widget2.intBox; }
        if ( key == WidgetPainter.widthKey) { Widget2.intBox[0] = this.width; return Widget2.intBox; }
        if ( key == WidgetPainter.heightKey) { Widget2.intBox[0] = this.height; return Widget2.intBox; }
        // Other keys are looked up in props for the key itself, then for each parent key. The
        // nearest hit is returned, or null if there is none.
        for ( TreeNode treeNode = key; treeNode!= null; treeNode = treeNode.getParent()) {
            final Object lookup = TreeNode.lookup( this.props, treeNode);    if ( lookup!= null)            return lookup;
        }
        return null;
    }

    public final int getIntProp( final TreeNode key)
    {
          final Object prop = this.getProp( key);
        // Missing values read as 0; stored values are either an Integer or an int array whose
        // first element is used.
        if ( prop == null)    return 0;
        if (prop instanceof Integer) {
            return ((Integer)prop).intValue();
        }
      
        else   {      return ((int[])prop)[ 0];}
       
    }


    public boolean setPropInternal( final TreeNode key, final Object obj, final boolean repaint, final boolean param2)
    {
      
        // Geometry keys expect an int array and go through the setters, so a width or height of 0
        // is computed by setSize.
        if ( key == WidgetPainter.leftKey)    { return this.setLeft(((int[])obj)[ 0]);        }
      
        if ( key == WidgetPainter.topKey) {           return this.setTop(((int[])obj)[ 0]);        }
       
        if ( key == WidgetPainter.widthKey){ return this.setSize(((int[])obj)[ 0], this.height); }
       
        if ( key == WidgetPainter.heightKey){   return this.setSize(this.width, ((int[])obj)[ 0]);        }
       
        boolean b;
        Object lookup;
        // When old and new are both one-element arrays, the value is copied into the stored array,
        // so the caller's box is never stored. This counts as a change only if the value differs.
        if ((lookup = TreeNode.lookup(this.props, key)) != null && (lookup instanceof int[]) &&((int[])lookup).length == 1 && obj != null && (obj instanceof int[]) && ((int[])obj).length == 1) {
            if (b=(((int[])lookup)[ 0] != ((int[])obj)[ 0])) {
            		  ((int[])lookup)[ 0] = ((int[])obj)[ 0];            }
        }
        else {
            // Other values are compared by reference; param2 reports a change even when the same
            // object is set again.
            if (b=(obj != lookup))
                TreeNode.store(this.props, key, obj);
            if (param2)            b=true; 
        }
        if (b && repaint)            refresh();
        
        
        return b;
    }

    public final boolean setIntProp( final TreeNode key, int value)
    {    return this.setIntPropInternal(key, value, true);    }


    public final boolean setIntPropInternal( final TreeNode key, final int obj, boolean repaint)
    {
        if (key == WidgetPainter.leftKey || key == WidgetPainter.topKey || key == WidgetPainter.widthKey || key == WidgetPainter.heightKey) {
            // The geometry setters refresh through setBounds themselves, so no separate repaint is
            // needed here.
            repaint = false;
            Widget2.intBox[0] = obj;
            return this.setPropInternal(key, Widget2.intBox, repaint, false);
        }

        Object obj2;
        // A missing key gets a fresh {0} array, and the value is then copied in. Storing 0 this
        // way returns false and repaints nothing.
        if ((obj2 = TreeNode.lookup( this.props, key)) == null)   {            TreeNode.store( this.props, key, new int[] { 0 });            Widget2.intBox[0] = obj;            return this.setPropInternal( key, Widget2.intBox, repaint, false);        }
        if ( obj2 instanceof Integer) {
            // An Integer is swapped for an array holding the same value, so later writes copy in
            // place.
            TreeNode.store( this.props, key, new int[] { ((Integer)obj2).intValue() });
            Widget2.intBox[0] = obj;
            return this.setPropInternal(key, Widget2.intBox, repaint, false);
        }
        if ((obj2 instanceof int[]) && ((int[])obj2).length == 1) {
            Widget2.intBox[0] = obj;
            return this.setPropInternal( key, Widget2.intBox, repaint, false);
        }
        // Any other stored type or array length is replaced by a new array, which always counts as
        // a change.
        return this.setPropInternal(key, new int[] { obj}, repaint, false);
    }

    public final Widget2 setBackgroundColor(final int color)    { this.setIntPropInternal(WidgetPainter.fillKey, color, true); return this; }

    public final Widget2 setGradientColors(final int firstColor, final int secondColor)
    {
      
        // A new two-element array differs by reference from the stored one, so this always counts
        // as a change and repaints.
        this.setProp(WidgetPainter.gradientKey, new int[] { firstColor, secondColor });

        return this;
    }

    public final Widget2 setImage(final Image img)
    {this.setProp(WidgetPainter.tileKey, img);return this;}

    public final Widget2 setFrameImage( final Image img)
    {this.setProp(WidgetPainter.frameKey, img);return this;}

    public final Widget2 setBorderColor(final int color)
    {this.setIntPropInternal(WidgetPainter.outlineKey, color, true);return this;}

    public final Widget2 setFocusedBorderColor(final int color)
    {this.setIntPropInternal(WidgetPainter.focusedOutlineKey, 0xFFFFFFFF, true);return this;}

    public final Widget2 setEventArg(final int eventArg)
    {
        this.eventArg = eventArg;
        return this;
    }

    protected static int scaleUnits(final int base, final int minNeeded)
    {
        int minScale;
        // base is in thousandths of the smaller of Game.scaleWidth and Game.scaleHeight, rounded
        // up and never below minNeeded; a non-positive scale returns minNeeded.
        if ((minScale = (Game.scaleWidth<= Game.scaleHeight) ? Game.scaleWidth: Game.scaleHeight)<= 0)
            return minNeeded;
        int offset;
        if ((offset = (minScale * base + 999) / 1000)< minNeeded)
            return minNeeded;
        
        return offset;
    }

    public static void resizeBuffers(final int maxLev) {
        // Node slots are 4/3 of maxLev, rounded down, with five ints per slot. maxLev 96 gives 128
        // and 640, the starting sizes.
        Widget2.nodeStack = new Widget2[(maxLev<<2)/ 3];
        Widget2.boundsStack = new int[(maxLev<<2)/ 3 * 5];
    }
}
