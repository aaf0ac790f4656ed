/*
 * An analytics event held as a JSONObject payload plus retry bookkeeping, Parcelable so it can
 * travel in an Intent extra. The name-and-context constructor fills standard fields: name, a
 * random log_id, time in seconds and milliseconds, a per-process session id, the host, and a
 * server-adjusted time once EventUploader has synced. Both add methods keep existing keys, so
 * those fields win over later additions.
 */
package com.valderia.core.func.analysis.comman;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.IPublic;
import com.valderia.core.network.CoreUrlManager;
import com.valderia.core.utils.text.StringUtil;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Event
        implements Parcelable, IPublic {

    /**
     * Generated once when the class loads, so every event in a process shares it.
     */
    static final String SESSION_ID = UUID.randomUUID().toString();

    JSONObject data;

    /**
     * Malformed JSON leaves data empty, so getUuid returns "" and isValidate is false.
     */
    public Event(final String json) {
        this.data = new JSONObject();
        this.onCheck = false;
        try {
            this.data = new JSONObject(json);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    public Event(final String eventName, final Context context) {
        this.data = new JSONObject();
        this.onCheck = false;
        try {
            this.data.putOpt("ev", eventName);
            this.data.putOpt("log_id", UUID.randomUUID().toString());
            long currentTimeSeconds = EventHelper.currentTimeSeconds();
            this.data.putOpt("time", String.valueOf(currentTimeSeconds));
            this.data.putOpt("timestamp_ms", System.currentTimeMillis());
            this.data.putOpt("analyze_session_id", SESSION_ID);
            this.data.putOpt("analysis_host", CoreUrlManager.getAnalyzeHost());
            // Shifts the current seconds by the server-minus-local offset from the last sync: 1000
            // - 990 + 2000 = 2010.
            if (EventUploader.getInstance().getServerTime() != 0) {
                this.data.putOpt("server_time", String.valueOf((EventUploader.getInstance().getServerTime() - EventUploader.getInstance().getLocalTimeAtSync()) + currentTimeSeconds));
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * A blank key returns false. An existing key is left untouched but still returns true, and
     * org.json putOpt skips null values.
     */
    public boolean add(final String key, final Object value) {
        if (StringUtil.isBlank(key)) {
            return false;
        }
        try {
            if (!this.data.has(key)) {
                this.data.putOpt(key, value);
            }
            return true;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return false;
        }
    }

    /**
     * If a JSONException occurs partway through, the entries before it stay added.
     */
    public boolean add(final Map<String, Object> map) {
        if (map == null) {
            return false;
        }
        try {
            for (final Map.Entry<String, Object> entry : map.entrySet()) {
                if (!this.data.has(entry.getKey())) {
                    this.data.putOpt(entry.getKey(), entry.getValue());
                }
            }
            return true;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return false;
        }
    }

    public JSONObject getData() {
        return this.data;
    }

    public long getLastTryTime() {
        return this.lastTryTime;
    }

    public int getTryTimes() {
        return this.tryTimes;
    }

    public String getUuid() {
        try {
            return this.data.getString("log_id");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return "";
        }
    }

    /**
     * SendCallback calls this on each failed upload; touchMaxTryTime turns true at the tenth
     * attempt.
     */
    public void increaseTryTime(long lastTime) {
        this.tryTimes++;
        this.lastTryTime = lastTime;
    }

    public boolean isOnCheck() {
        return this.onCheck;
    }

    public boolean isValidate() {
        return !StringUtil.isBlank(getUuid());
    }

    public void setOnCheck(boolean onCheck) {
        this.onCheck = onCheck;
    }

    public boolean touchMaxTryTime() {
        return this.tryTimes >= MAX_TRY_TIME;
    }

    /**
     * Only tryTimes and data are written, so lastTryTime arrives as 0 and onCheck as false on the
     * receiving side.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.tryTimes);
        parcel.writeString(this.data.toString());
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected Event(final Parcel parcel) {
        this.data = new JSONObject();
        this.onCheck = false;
        this.tryTimes = parcel.readInt();
        try {
            this.data = new JSONObject(parcel.readString());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    int tryTimes = 0;

    long lastTryTime = 0;

    boolean onCheck;

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    static final int MAX_TRY_TIME = 10;

    @Override
    public int describeContents() {
        return 0;
    }
}
