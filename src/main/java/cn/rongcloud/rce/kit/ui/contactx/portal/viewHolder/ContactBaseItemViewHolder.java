/*
 * Gives portal rows their common title and portrait views, looked up once in the constructor, and
 * routes every tap on the whole row to onClick, which does nothing unless a subclass overrides it.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;

import io.rong.imkit.widget.AsyncImageView;

/**
 * Portal row with a portrait and a title; a tap on the row goes to onClick.
 */
public abstract class ContactBaseItemViewHolder<T> extends BaseItemViewHolder<T> implements View.OnClickListener {

    protected TextView titleTextView;
    protected AsyncImageView portraitImageView;

    public ContactBaseItemViewHolder(View itemView) {
        super(itemView);
        titleTextView = (TextView) itemView.findViewById(R.id.rce_title);
        portraitImageView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        // The holder itself is the row's click listener, so subclasses react to taps by overriding
        // onClick rather than setting a listener of their own.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }
}
