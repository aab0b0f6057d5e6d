// Stand-in for the contact-card module's source of the people cards are made of.
package io.rong.contactcard;

import java.util.List;

import io.rong.imlib.model.UserInfo;

public interface IContactCardInfoProvider {

    /** Looks up one person; the answer comes through the callback (null when unknown). */
    void getContactAppointedInfoProvider(String userId, String name, String portraitUrl, IContactCardInfoCallback callback);

    void getContactAllInfoProvider(IContactCardInfoCallback callback);

    interface IContactCardInfoCallback {
        void getContactCardInfoCallback(List<? extends UserInfo> list);
    }
}
