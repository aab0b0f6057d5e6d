// Stand-in for the IM kit's map preview of a location message. The map is a device this stand-in
// does not have: the screen shows the place's name and coordinates from the "location" extra.
package io.rong.imkit.plugin.location;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.rong.message.LocationMessage;

public class AMapPreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        LocationMessage location = getIntent().getParcelableExtra("location");
        if (location != null) {
            text.setText(location.getPoi() + "\n" + location.getLat() + ", " + location.getLng());
        }
        setContentView(text);
    }
}
