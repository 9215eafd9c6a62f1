// Style and property key; the keys form a tree through their parents.
public final class TreeNode
{
    // Hash counter.
    private static int counter = 0;
    // Node hash.
    private final int hash = counter++ * 4013;
    // Parent node.
    private final TreeNode parent;
    // Index within parent.
    private final int index;
    // Node-to-node associations.
    private TreeNode[] children;

    /**
     * Constructor.
     */
    public TreeNode(TreeNode parent, int index)
    {
        // A node built with a parent and a non-negative index registers itself in the parent's
        // child slots. Any other node gets index -1 and is not linked.
        this.parent = parent;
        if ((parent != null) && (index >= 0))
        {
            this.index = index;
            if ((parent.children == null) || (index >= parent.children.length))
            {
                // The array grows to the next multiple of 4 above the index. Example: index 5
                // gives (5 / 4 + 1) << 2 = 8 slots.
                int n = (index / 4 + 1) << 2;
                TreeNode[] oldNodes = parent.children;
                parent.children = new TreeNode[n];
                if (oldNodes != null)
                {
                    System.arraycopy(oldNodes, 0, parent.children, 0, 
                                     oldNodes.length);
                }
            }
            // A later node created at the same index replaces the earlier one in the slot.
            parent.children[index] = this;
        }
        else
        {
            this.index = -1;
        }
    }

    public TreeNode()
    {
        this(null, -1);
    }

    public TreeNode(TreeNode parent)
    {
        this(parent, -1);
    }

    /**
     * Tests if the given object is the same one as this one.
     * @param object object target
     * @return equal flag
     */
    public final boolean equals(Object object)
    {
        // Equality is identity only, which matches the per-instance hash.
        if (this == object)
        {
            return true;
        }
        return false;
    }

    /**
     * Calculates this item hash code.
     * @return hash code
     */
    public final int hashCode()
    {
        return hash;
    }

    /**
     * Gets the node parent.
     * @return parent node, or null if a top-level node
     */
    public final TreeNode getParent()
    {
        return parent;
    }

    /**
     * Gets the first node child or null if the node is empty.
     * @return child node or null
     */
    public final TreeNode getFirstChild()
    {
        if (children == null)
        {
            return null;
        }

        for (int x = 0; x < children.length; x += 1)
        {
            if (children[x] != null)
            {
                return children[x];
            }
        }
        return null;
    }

    /**
     * Tests is this node is a descendant of the given one.
     * @param node target node
     * @return true if this node is a descendant of the other one, false otherwise
     */
    public final boolean isDescendantOf(TreeNode node)
    {
        if (node == this)
        {
            return true;
        }

        // The walk checks ancestors only; the node == this case is handled above.
        for (TreeNode parent = this; parent.parent != null; parent = parent.parent)
        {
            if (parent.parent == node)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the next sibling of the node in the tree.
     * @return sibling node, or null if none
     */
    public final TreeNode getNextSibling()
    {
        if (index < 0)
        {
            return null;
        }

        // A non-negative index is only set when a parent was given, so parent is non-null here.
        TreeNode[] peers = parent.children;
        for (int x = index + 1; x < peers.length; x += 1)
        {
            if (peers[x] != null)
            {
                return peers[x];
            }
        }
        return null;
    }

    /**
     * Gets descendants indexed at the given location.
     * @param index index
     * @return descendant or the node itself
     */
    public final TreeNode getChildAt(int index)
    {
        // If a descendant is found for the child ID, return it, otherwise return 
        // the node itself.
        TreeNode child = (children != null && index >= 0 && index < children.length) ? 
                          children[index] : null;
        if (child != null)
        {
            return child;
        }
        // Falls back to the node itself, so callers always get a usable key.
        return this;
    }

    /**
     * Creates a hash table.
     * @return the hash table
     */
    public static Object[] createTable()
    {
        // Keys use slots 0 to 31 and their values sit 32 slots higher, at the same slot plus 32.
        return new Object[64];
    }

    /**
     * Looks up a value for a key in a hash table.
     * @param table hash table
     * @param key key
     * @return value, or null if none
     */
    public static Object lookup(Object[] table, TreeNode key)
    {
        // Linear probing starts at the low 5 bits of the hash and wraps within 32 slots. The first
        // empty slot ends the search, since store never leaves gaps.
        for (int x = 0, hashCode = key.hash & 31; x < 32 
        ; x += 1, hashCode = (hashCode + 1) & 31)
        {
            if (table[hashCode] == null)
            {
                return null;
            }
            else if (table[hashCode] == key)
            {
                return table[hashCode + 32];
            }
        }
        return null;
    }

    /**
     * Stores a value for a key in a hash table.
     * @param table hash table
     * @param key key
     * @param value value
     */
    public static void store(Object[] table, TreeNode key, Object value)
    {
        // Null keys are ignored.
        if (key == null)
        {
            return;
        }

        for (int x = 0, hashCode = key.hash & 31; x < 32 
        ; x += 1, hashCode = (hashCode + 1) & 31)
        {
            // Reuses the key's own slot or takes the first empty one. When all 32 key slots hold
            // other keys, the value is silently not stored.
            if ((table[hashCode] == null) || (table[hashCode] == key))
            {
                table[hashCode] = key;
                table[hashCode + 32] = value;
                return;
            }
        }
    }
}
