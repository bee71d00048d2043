package com.melmelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.melmelor.AlarmsBroadcastReceiver;
import com.melmelor.MainActivity;
import com.melmelor.database.model.ActiveAlarm;
import com.melmelor.database.model.AlarmHistory;
import com.melmelor.database.model.Beneficiary;
import com.melmelor.database.model.Caregiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class AlarmModelsTest {
    private final Gson gson = new Gson();

    @Test
    public void alarmTypeCodesReachDartAsTheSameCode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        ActiveAlarm alarm = filled(ActiveAlarm.class);
        for (int code = 0; code <= 9; code++) {
            alarm.setType(String.valueOf(code));
            assertEquals(code, activity.parseAlarmType(alarm.getType()));
        }
        alarm.setType("4");
        assertEquals("ACT_METHOD_FALL", alarm.getType());
        assertEquals("4", activity.alarmToMap(alarm).get("type"));
        alarm.setType("42");
        assertEquals("42", alarm.getType());
        assertEquals(0, activity.parseAlarmType(alarm.getType()));
        alarm.setType(null);
        assertNull(alarm.getType());
    }

    @Test
    public void modelsComeBackWholeFromAParcel() throws Exception {
        roundTrip(filled(AlarmHistory.class), AlarmHistory.CREATOR);
        roundTrip(filled(ActiveAlarm.class), ActiveAlarm.CREATOR);
        roundTrip(filled(Caregiver.class), Caregiver.CREATOR);
        roundTrip(filled(Beneficiary.class), Beneficiary.CREATOR);
        roundTrip(gson.fromJson("{\"nombre\":\"Ana\"}", Caregiver.class), Caregiver.CREATOR); // no birth date
        roundTrip(gson.fromJson("{\"nombre\":\"Ana\"}", Beneficiary.class), Beneficiary.CREATOR);
        AlarmHistory fall = new AlarmHistory();
        fall.setType("4");
        assertEquals("ACT_METHOD_FALL", roundTrip(fall, AlarmHistory.CREATOR).getType());
    }

    @Test
    public void receiverRelaysOnlyFallOutcomes() {
        final List<String> relayed = new ArrayList<>();
        BinaryMessenger messenger = new BinaryMessenger();
        messenger.setDart(new BinaryMessenger.Dart() {
            public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result result) {
                relayed.add(channel + " " + method + " " + arguments);
            }

            public void onEvent(String channel, String kind, Object value) { }
        });
        AlarmsBroadcastReceiver receiver = new AlarmsBroadcastReceiver(new MethodChannel(messenger, "com.melmelor/notification"));
        boolean[] errors = {false, true, false, true};
        int[] types = {4, 4, 5, 0};
        for (int i = 0; i < types.length; i++) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("alarm.intent.filter")
                    .putExtra("extraAlarmSendError", errors[i]).putExtra("extraAlarmSendType", types[i]));
        }
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("alarm.intent.filter"));
        assertEquals("[com.melmelor/notification fallDetected {message=fallDetected}, "
                + "com.melmelor/notification fallFailed {message=fallFailed}]", relayed.toString());
    }

    /** A model as Gson makes it from the server's answer, every field set to its own value. */
    private <T> T filled(Class<T> of) throws IllegalAccessException {
        T model = gson.fromJson("{}", of);
        int n = 0;
        for (Class<?> type = of; type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                n++;
                if (field.getType() == String.class) field.set(model, "v" + n);
                else if (field.getType() == int.class) field.setInt(model, n);
                else if (field.getType() == Long.class) field.set(model, 1000L * n);
            }
        }
        return model;
    }

    private <T> T roundTrip(T model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) model).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
        assertSame(model.getClass(), copy.getClass());
        assertEquals(gson.toJson(model), gson.toJson(copy));
        return copy;
    }
}
