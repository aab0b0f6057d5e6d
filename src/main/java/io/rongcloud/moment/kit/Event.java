package io.rongcloud.moment.kit;

import io.rongcloud.moment.lib.model.FeedBean;

/**
 * EventBus events of the moment screens. The detail and cover screens post them; the list screens
 * receive them with onEventMainThread and update their rows.
 */
public class Event {

    /**
     * A feed's comments or praises changed on the detail screen.
     */
    public static class UpdateFeedEvent {
        public FeedBean feed;
        public long feedId;
    }

    /**
     * A feed was deleted on the detail screen.
     */
    public static class DeleteFeedEvent {
        public long feedId;
    }

    /**
     * A new cover was picked; isPrivateActivity tells which list started the change, and only
     * that list saves it to the server.
     */
    public static class ChangedCoverEvent {
        public String coverUrl;
        public boolean isPrivateActivity;
    }
}
