/*
 * Builds a vertical spinner on the swipe class: the handler is the only indicator, left and right
 * are disabled, and each completed swipe steps the selection through the loaded list with
 * wrap-around, up going back and down forward. The selection is held as an item and an index,
 * which _LoadData and _SetSelected update, and NotifyChange reports it.
 */
package au.ui;

import android.content.Context;
import android.view.View;

import java.util.Comparator;
import java.util.List;

public class AUSwipeSpinner<T> extends AUSwipe
{
    private final Comparator<T> __comparator;
    private List<T> __data;
    private Integer __selectedIndex;
    private T __selectedItem;
    private AUISwipeSpinner<T> __selectedListener;

    public AUSwipeSpinner(Context context, View viewElem, View handler, Comparator<T> comparator)
    {
        // A method reference to this cannot be passed to super, so the listener is set on the next
        // line.
        super(context, viewElem, null, handler, null); __selectedIndex = null;
        __swListener = this::OnSelected; __comparator = comparator;
        _SetToLeft(false); _SetToRight(false);
    }

    private void OnSelected(int side)
    {
        if(__data == null || __data.size() == 0){return;}

        if(__selectedIndex != null){
            // signum turns ±2 into one step, and the index wraps: with size 3, index 2 + 1 gives
            // 0, as does an index left past the end by a shorter list.
            __selectedIndex += Integer.signum(side);
            if(__selectedIndex < 0) __selectedIndex = __data.size()-1;
            else if(__selectedIndex >= __data.size()) __selectedIndex = 0;
        }else __selectedIndex = 0;

        __selectedItem = __data.get( __selectedIndex );
        NotifyChange();
    }

    /**
     * A null or empty list clears the index but keeps the item; with no item the first element is
     * picked and reported; otherwise Refresh places the kept item.
     */
    public void _LoadData(List<T> data)
    {
        this.__data = data;
        if(data == null || data.size() < 1){
            __selectedIndex = null;
        }else if(__selectedItem == null) {
            __selectedItem = __data.get( __selectedIndex = 0 );
            NotifyChange();
        }else if(Refresh()) NotifyChange();
    }

    /**
     * Returns true only when a cleared index is restored by equals; otherwise the first element
     * the comparator matches becomes item and index, without a report.
     */
    private boolean Refresh()
    {
        int index = __data.indexOf( __selectedItem );
        if(__selectedIndex == null && index > -1){
            __selectedIndex = index;
            return true;
        }

        for (T t: __data) {
            if(__comparator.compare(t, __selectedItem) == 0){
                __selectedIndex = __data.indexOf(t); __selectedItem = t;
                return false;
            }
        }
        return false;
    }

    public T _GetSelected(){ return __selectedItem; }

    /**
     * Clears the index when the item is not at it, so the next _LoadData relocates it; no listener
     * call is made here.
     */
    public void _SetSelected(T t)
    {
        if(__selectedIndex != null && __data != null &&
                __data.size() > 0 && __selectedIndex != __data.indexOf(t)){
            __selectedIndex = null;
        }

        __selectedItem = t;
    }

    public void _SetOnSelectedListener( AUISwipeSpinner<T> listener){ this.__selectedListener = listener;}

    private void NotifyChange(){ if(__selectedListener != null) __selectedListener._OnSelected( __selectedItem ); }
}
