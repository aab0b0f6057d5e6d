/*
 * Holds one page of feeds plus a boolean end flag; getFeedBeans creates and stores an empty list
 * when none is set, so it never returns null and additions stay on the section.
 */
package io.rongcloud.moment.lib.model;

import java.util.ArrayList;
import java.util.List;

public class FeedBeansSection {

    List<FeedBean> feedBeans;
    boolean end;

    public List<FeedBean> getFeedBeans() {

        if (feedBeans == null)
            return this.feedBeans = new ArrayList<>();
        else
            return feedBeans;
    }

    public void setFeedBeans(List<FeedBean> feedBeans) {

        this.feedBeans = feedBeans;
    }

    public boolean isEnd() {

        return end;
    }

    public void setEnd(boolean end) {

        this.end = end;
    }
}
