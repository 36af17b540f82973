/*
 * Holds a left/right pair of values that can be set either absolutely or as start/end, and
 * resolves start/end against the current layout direction. Integer.MIN_VALUE marks an unset side,
 * and absolute values are kept in explicitLeft and explicitRight as fallbacks for unset relative
 * sides. setDirection remaps left and right when the direction flips.
 */
package unnamed;

public class SpacingHelper {
    public int left = 0;
    public int right = 0;
    public int rawStart = Integer.MIN_VALUE;
    public int rawEnd = Integer.MIN_VALUE;
    public int explicitLeft = 0;
    public int explicitRight = 0;
    public boolean isRtl = false;
    public boolean isRelative = false;


    
    /**
     * In RTL the start side is the right value and the end side the left.
     */
    public int getStart(){
        return isRtl ? right : left;
    }
        
    public int getLeft(){
        return left;
    }
    
    public int getRight(){
        return right;
    }
    
    public int getEnd(){
        return isRtl ? left : right;
    }
    /**
     * Leaves relative mode; a MIN_VALUE argument keeps that side and its fallback unchanged.
     */
    public void setAbsolute(int left, int right){
        isRelative = false;
        if (left != Integer.MIN_VALUE) {
            explicitLeft = left;
            this.left = left;
        }
        if (right != Integer.MIN_VALUE) {
            explicitRight = right;
            this.right = right;
        }
    }
    
    /**
     * In relative mode the raw start/end are projected again, falling back to explicit values,
     * e.g. rawStart 8, rawEnd unset, explicitLeft 2 and switching to RTL gives left 2 and right 8.
     */
    public void setDirection(boolean isRtl) {
        if (isRtl == this.isRtl) {
            return;
        }
        this.isRtl = isRtl;
        if (isRelative) {
            if (isRtl) {
                this.left = this.rawEnd == Integer.MIN_VALUE ? explicitLeft : this.rawEnd;
                this.right = this.rawStart == Integer.MIN_VALUE ? explicitRight : this.rawStart;
                return;
            }
            this.left = this.rawStart == Integer.MIN_VALUE ? explicitLeft : this.rawStart;
            this.right = this.rawEnd == Integer.MIN_VALUE ? explicitRight : this.rawEnd;
            return;
        }
        this.left = explicitLeft;
        this.right = explicitRight;
    }
    
    /**
     * Raw values are stored as given, even MIN_VALUE, and mapped at once using the current
     * direction; unset sides keep their current left or right.
     */
    public void setRelative(int start, int end){
        this.rawStart = start;
        this.rawEnd = end;
        this.isRelative = true;
        if (this.isRtl){
            if (end != Integer.MIN_VALUE) {
                this.left = end;
            }
            if (start != Integer.MIN_VALUE) {
                this.right = start;
            }
        } else {
            if (start != Integer.MIN_VALUE) {
                this.left = start;
            }
            if (end != Integer.MIN_VALUE) {
                this.right = end;
            }
        }
    }

}
