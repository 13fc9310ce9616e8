// Stand-in for androidx.percentlayout.widget.PercentLayoutHelper (androidx.percentlayout, not served by Maven):
// only the per-child percent info the code reads and writes.
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    /**
     * Size of a child as a fraction of its parent; a negative value means "not set".
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
    }
}
