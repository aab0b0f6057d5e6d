/*
 * Lets the user pick Chinese or English and apply the choice. The locale active on entry is kept
 * as originalLocale. Each tap on a language row ticks that row, records selectedLocale, and
 * enables the save text only when the pick differs from the original. Saving switches the app
 * locale and then rebuilds the back stack as the main screen with Settings on top.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;

import io.rong.imkit.RongConfigurationManager;
import io.rong.imkit.utilities.LangUtils;

public class SetLanguageActivity extends BaseActivity implements View.OnClickListener {

    private ImageView chineseCheckbox;
    private ImageView englishCheckbox;
    /**
     * Locale currently ticked; null while the starting locale is neither China nor US and no row
     * has been tapped.
     */
    private LangUtils.RCLocale selectedLocale;
    /**
     * Locale read once at creation, compared with selectedLocale to decide whether save is
     * enabled.
     */
    private LangUtils.RCLocale originalLocale;
    private TextView saveOptionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_language);
        findViewById(R.id.ll_chinese).setOnClickListener(this);
        findViewById(R.id.ll_english).setOnClickListener(this);
        chineseCheckbox = (ImageView) findViewById(R.id.img_chinese_checkbox);
        englishCheckbox = (ImageView) findViewById(R.id.img_english_checkbox);
        // If the app locale is neither of the two, no row is ticked and selectedLocale stays null.
        originalLocale = RongConfigurationManager.getInstance().getAppLocale(this);
        if (originalLocale == LangUtils.RCLocale.LOCALE_CHINA) {
            selectLocale(LangUtils.RCLocale.LOCALE_CHINA);
        } else if (originalLocale == LangUtils.RCLocale.LOCALE_US) {
            selectLocale(LangUtils.RCLocale.LOCALE_US);
        }
        // Save starts disabled because nothing has changed yet; selectLocale above already reached
        // the same result, since the pick equals the original.
        setSaveOptionTextViewClickable(false);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        View customActionBar = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        View backImageView = customActionBar.findViewById(R.id.imgbtn_custom_nav_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetLanguageActivity.this.finish();
            }
        });

        TextView titleTextView = (TextView) customActionBar.findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_setting_language);
        saveOptionTextView = (TextView) customActionBar.findViewById(R.id.tv_custom_nav_option);
        saveOptionTextView.setText(R.string.rce_save);
        saveOptionTextView.setOnClickListener(this);
    }

    /**
     * Ticks one row, clears the other, then enables save only if the pick differs from
     * originalLocale. For example, entering in Chinese and tapping English enables save, and
     * tapping Chinese again disables it.
     */
    private void selectLocale(LangUtils.RCLocale rcLocale) {
        if (rcLocale == LangUtils.RCLocale.LOCALE_CHINA) {
            englishCheckbox.setImageDrawable(null);
            chineseCheckbox.setImageResource(R.drawable.rce_ic_checkbox_full);
            selectedLocale = LangUtils.RCLocale.LOCALE_CHINA;
        } else if (rcLocale == LangUtils.RCLocale.LOCALE_US) {
            chineseCheckbox.setImageDrawable(null);
            englishCheckbox.setImageResource(R.drawable.rce_ic_checkbox_full);
            selectedLocale = LangUtils.RCLocale.LOCALE_US;
        }
        if (selectedLocale == originalLocale) {
            setSaveOptionTextViewClickable(false);
        } else {
            setSaveOptionTextViewClickable(true);
        }
    }

    /**
     * Turning clickability off as well as greying the text means taps on save do nothing until a
     * different locale is picked.
     */
    private void setSaveOptionTextViewClickable(boolean clickable) {
        if (clickable) {
            saveOptionTextView.setClickable(true);
            saveOptionTextView.setTextColor(getResources().getColor(R.color.color_primary));
        } else {
            saveOptionTextView.setClickable(false);
            saveOptionTextView.setTextColor(getResources().getColor(R.color.color_button_disable));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_chinese) {
            selectLocale(LangUtils.RCLocale.LOCALE_CHINA);
        } else if (view.getId() == R.id.ll_english) {
            selectLocale(LangUtils.RCLocale.LOCALE_US);
        } else if (view.getId() == R.id.tv_custom_nav_option) {
            // This branch is reached only while save is clickable, which means selectedLocale
            // differs from the locale the screen opened with.
            if (LangUtils.RCLocale.LOCALE_CHINA == selectedLocale) {
                RongConfigurationManager.getInstance().switchLocale(LangUtils.RCLocale.LOCALE_CHINA,this);
            } else if (LangUtils.RCLocale.LOCALE_US == selectedLocale) {
                RongConfigurationManager.getInstance().switchLocale(LangUtils.RCLocale.LOCALE_US,this);
            }
            backToSettingActivity();
        }
    }

    /**
     * The main screen is queued first, with the pager's current tab as initialTabIndex, and
     * Settings is queued on top of it. MainActivity.instance must be non-null because its pager is
     * read directly. startActivities starts a fresh task from these intents, and the zero
     * transition suppresses the switch animation.
     */
    private void backToSettingActivity() {
        Intent mainIntent = new Intent(SetLanguageActivity.this, MainActivity.class);
        mainIntent.putExtra("initialTabIndex", MainActivity.instance.getViewPager().getCurrentItem());
        Intent settingIntent = new Intent(this, SettingActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntent(mainIntent); //底层先起来
        taskStackBuilder.addNextIntent(settingIntent); //最上面的入口
        taskStackBuilder.startActivities();
        overridePendingTransition(0, 0);
    }
}
