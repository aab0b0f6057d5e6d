// Stand-in for the IM kit's emoji tab: a grid of emoji that are typed into the input box.
package io.rong.imkit.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import io.rong.imkit.R;

/**
 * Only 18 fixed emoji in one grid, without the pages and delete key of the kit's own tab.
 */
public class EmojiTab implements IEmoticonTab {
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE09", "\uD83D\uDE0E",
            "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34", "\uD83D\uDC4D", "\uD83D\uDC4F",
            "\uD83D\uDE4F", "\uD83D\uDCAA", "\u2764", "\uD83C\uDF39", "\uD83C\uDF89", "\u2615"};
    private final EditText input;

    public EmojiTab(EditText input) {
        this.input = input;
    }

    @Override
    public Drawable obtainTabDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_emotion_toggle);
    }

    @Override
    public View obtainTabPager(Context context) {
        GridView grid = new GridView(context);
        grid.setNumColumns(6);
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, EMOJI));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                input.getText().insert(input.getSelectionStart(), EMOJI[position]);
            }
        });
        return grid;
    }
}
