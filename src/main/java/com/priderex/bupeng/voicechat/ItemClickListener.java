package com.priderex.bupeng.voicechat;

/** Told when an item of a list or grid is tapped. */
interface ItemClickListener
{
    /** Called with the adapter position of the tapped item. */
    void onItemClick(int position);
}
