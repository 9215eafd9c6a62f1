/*
 * Matches incoming keys against up to four codes held in one array. Primary codes come first,
 * counted by keyCount, and alternate codes follow, counted by altKeyCount. handleKeyEvent compares
 * primary codes with eventType and alternates with keyId, and it fires on the first match.
 */
import javax.microedition.lcdui.Image;

/**
 * A sprite that fires itself when one of its configured keys arrives and the base class has not
 * consumed the event.
 */
public final class KeyedSprite extends ImageStrip
{
    private int[] keyCodes;  
    private int   keyCount, altKeyCount;

    private KeyedSprite(final TreeNode store, final int maxFrames, final char[] id, final int margin, final Image img, final int w, final int h, final int primaryKey, final int altKey1, final int altKey2, final int eventArg) 
    {
        super(store, id, maxFrames, new Image[] { img }, true, margin, w, h);
        this.takesPointer = true;
        this.eventArg = eventArg;

        // setup key codes
        this.keyCodes = new int[4];
        this.keyCount = 0;
        // -9999 means no primary key; both public constructors pass it, so for them only
        // alternates are matched.
        if (primaryKey != -9999)
            this.keyCodes[this.keyCount++] = primaryKey;

        this.altKeyCount = 0;
        // Zero means no alternate; alternates are written right after the primary slots.
        if (altKey1 != 0)
            this.keyCodes[this.keyCount + this.altKeyCount++] = altKey1;
        if (altKey2 != 0)
            this.keyCodes[this.keyCount + this.altKeyCount++] = altKey2;
    }

    public KeyedSprite(final char[] id, final int keyCode, final int margin)
    {
        // keyCode becomes the only alternate code, and the sprite gets no image and zero size.
        this(WidgetPainter.buttonKey, -1, id, 0, null, 0, 0, -9999, keyCode, 0, 0);
    }

    public KeyedSprite(final int primaryKey, final char[] id, final int margin, final Image img, final int w, final int h, final int color1, final int color2, final int color3, final int eventArg)
    {
        // color2 and color3 are passed on as the two alternate key codes.
        this(WidgetPainter.buttonKey, -1, id, margin, img, w, h, -9999, color2, color3, eventArg);
    }

    public final boolean handleKeyEvent(final int eventType, final int keyId, final int primaryKey)
    {
        boolean retValue = super.handleKeyEvent(eventType, keyId, primaryKey);
        // Matching is reached only when the base class did not handle the key; a set bit 0 in the
        // modifier flags skips all matching.
        if (!retValue && (primaryKey & 1) == 0)
        {
            for (int i = 0; i < this.keyCount; i++)
                if (this.keyCodes[i] == -9998 || this.keyCodes[i] == eventType)
                {
                    fire();
                    return true;
                }
            for (int i = this.keyCount; i < this.keyCount + this.altKeyCount; i++)
                if (this.keyCodes[i] == keyId)
                {
                    fire();
                    return true;
                }
            retValue = false;
        }
        return retValue;
    }
}
