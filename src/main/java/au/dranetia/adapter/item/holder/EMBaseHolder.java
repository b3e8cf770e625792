/*
 * Holds one item value for a root view, storing it before subclasses load their data and then
 * configure the view.
 */
package au.dranetia.adapter.item.holder;

import android.view.View;

public abstract class EMBaseHolder<I> {

    protected I _holderInfo;

    public final View _rootItemView;

    public EMBaseHolder(View _rootItemView) {
        this._rootItemView = _rootItemView;
        // Stores this holder as the view's tag, so the view alone can retrieve it.
        this._rootItemView.setTag(this);
    }


    public final void _ConfigureItem(I itemInfo)  {
        _holderInfo = itemInfo;

        LoadInfo();

        ConfigureItemView();
    }

    protected abstract void LoadInfo();

    protected void ConfigureItemView(){}

    public I _GetHolderInfo(){
        return _holderInfo;
    }
}
