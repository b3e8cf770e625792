package au.ui;

public interface AUIGestureRecognizer {
    /**
     * @param side -1 left, 1 right, -2 up, 2 down
     */
    void _OnEnd(int side);
}
