/*
 * Checks NotificationsManager through its Kotlin companion. The checks cover the id, title and
 * message prepared for each notice type, that only notices with a title are posted, and that a tap
 * opens the intent given. A last test covers which types are marked to be shown and how channel
 * ids map to ChannelEnum values. Group names come from groups stored in the app's database, and
 * posting runs with the notification permission granted on the Robolectric application.
 */
package com.melmelor.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melmelor.MainActivity;
import com.melmelor.database.DatabaseHelper;
import com.melmelor.database.model.GGroup;
import com.melmelor.enums.ChannelEnum;
import com.melmelor.models.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** "id|title|message" of the prepared notice. */
    private static String prepared(String type, int idGroup, int userInRange, int methodId) {
        Notification n = new Notification();
        n.setType(type);
        n.setIdGroup(idGroup);
        n.setIdUser("luis");
        n.setUserInRange(userInRange);
        n.setMethodId(methodId);
        n.init();
        NotificationsManager.Companion.prepareNotification(n);
        return n.getId() + "|" + n.getTitle() + "|" + n.getMessage();
    }

    @Test
    public void preparedTitlesTextsAndIds() {
        GGroup choir = new GGroup();
        choir.setIdGGroup(5);
        choir.setName("Choir");
        // Stores group 5 as "Choir" so its messages can name it; group 9 is not stored, so its
        // messages show the number.
        new DatabaseHelper(app).deleteAndInsertListGroups(new ArrayList<>(Collections.singletonList(choir)));

        Notification generic = new Notification();
        generic.setTitle("Hello");
        NotificationsManager.Companion.prepareNotification(generic);
        // A notice with only a title keeps id 0 and gets no message.
        assertEquals("0|Hello|null", generic.getId() + "|" + generic.getTitle() + "|" + generic.getMessage());
        // The counter starts at 11 and moved for "generic" too; fixed ids leave it or not as they do.
        assertEquals("12|Group started|Group Choir has started", prepared("groupstart", 5, 0, -1));
        assertEquals("3|Request pending|A new request is waiting in group 9", prepared("grouprequestpending", 9, 0, -1));
        assertEquals("1|User connected|luis is connected again in group 9", prepared("usergroupconnect", 9, 0, -1));
        // The same type gives "in range" for userInRange 1 and "out of range" for 2, with the same
        // id.
        assertEquals("2|User in range|luis is back in the range of group Choir", prepared("usergrouprange", 5, 1, -1));
        assertEquals("2|User out of range|luis is out of the range of group Choir", prepared("usergrouprange", 5, 2, -1));
        assertEquals("0|Fall alarm|Alarm sent", prepared("methodActivated", 0, 0, 3));
        // Method 4 has no title, only the message.
        assertEquals("0|null|Alarm sent", prepared("methodActivated", 0, 0, 4));
        // An unknown type is used as both title and message.
        assertEquals("18|somethingnew|somethingnew", prepared("somethingnew", 5, 0, -1));
    }

    @Test
    public void onlyNoticesWithTitleArePosted() {
        // Grants POST_NOTIFICATIONS so the manager is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification unknownMethod = new Notification();
        unknownMethod.setType("methodActivated");
        unknownMethod.setMethodId(4);
        NotificationsManager.Companion.createNotification(unknownMethod);
        // Method 4 prepares no title, so nothing is posted.
        assertEquals(0, shadowOf(manager).size());
        unknownMethod.setMethodId(5);
        NotificationsManager.Companion.createNotification(unknownMethod);
        assertEquals(2, shadowOf(manager).size()); // the notice and its group summary
    }

    @Test
    public void tapOpensTheGivenIntent() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent open = new Intent(app, MainActivity.class);
        Notification notice = new Notification();
        notice.setType("groupstart");
        NotificationsManager.Companion.createNotification(notice, open);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notice is looked up by the id that createNotification set, and its tap intent
        // targets the component given.
        assertEquals(open.getComponent(), shadowOf(shadowOf(manager).getNotification(notice.getId()).contentIntent).getSavedIntent().getComponent());
        notice.setTitle("Running");
        // getNotification builds the notice without posting it, and it carries the same tap
        // target.
        android.app.Notification built = NotificationsManager.Companion.getNotification(app, notice, open, MainActivity.class);
        assertEquals(open.getComponent(), shadowOf(built.contentIntent).getSavedIntent().getComponent());
    }

    private static boolean shown(String type) {
        Notification n = new Notification();
        n.setType(type);
        return n.isNeedToShow();
    }

    @Test
    public void typesToShowAndChannels() {
        for (String type : new String[]{"generic", "usergroupdisconnect", "usergrouprange", "groupends", "groupstart", "methodActivated"}) {
            assertTrue(type, shown(type));
        }
        for (String type : new String[]{"updatecontracts", "startsmartcontrol", "generic2", "group"}) assertFalse(type, shown(type));
        // Channel ids map to their enum values, and an unknown id falls back to GENERAL, as does a
        // new notice.
        assertEquals(ChannelEnum.GROUPS, ChannelEnum.Companion.getEnumById("drs_channel_03"));
        assertEquals(ChannelEnum.HIGH_IMPORTANCE, ChannelEnum.Companion.getEnumById("drs_channel_04"));
        assertEquals(ChannelEnum.GENERAL, ChannelEnum.Companion.getEnumById("drs_channel_99"));
        assertEquals(ChannelEnum.GENERAL, new Notification().getChannelEnum());
    }
}
