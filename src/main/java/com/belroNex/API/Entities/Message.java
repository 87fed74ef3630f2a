package com.belroNex.API.Entities;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing message API entity. **/
public class Message extends Entity {

    public Message() {}

    /**
     * Initializes object using message body.
     *      @param message Message text.
     */
    public Message(String message) {
        // Builds a local informational message that is already marked read.
        mMessage = message;
        mType = "INFO";
        mRead = true;
        Random rand = new Random();
        // nextInt(10000000) returns 0 to 9999999, so the id lies between -9999999 and 0.
        mID = rand.nextInt(10000000) * -1; //set a negative id here
    }

    /**
     * Initializes object using message body.
     * @param id Message id.
     * @param type Message type.
     * @param read True if message read, false if not.
     * @param response True if message waiting for response, false if not.
     * @param created Message creation time.
     * @param dateRead Message read time.
     * @param message Message text.
     */
    public Message(int id, int created, boolean read, boolean response, String type,  int dateRead, String message) {
        // created and dateRead arrive as int and are widened into the long fields.
        this.mID = id;
        this.mCreated = created;
        this.mRead = read;
        this.mResponse = response;
        this.mType = type;
        this.mDateRead = dateRead;
        this.mMessage = message;
    }

    /** Message type. **/
    private String mType;
    /** Experimental. True if message read, false if not. **/
    private boolean mRead;
    /** Experimental. Time in unix timestamp, when was message read. **/
    private long mDateRead;
    /** Message creation time in unix timestamp. **/
    private long mCreated;
    /** Parsed message question. **/
    private Question mQuestion;
    /** Message text. **/
    private String mMessage;
    /** True if message waiting for response, false if not. **/
    private boolean mResponse;
    /** Experimental. Message enum value. **/
    private String mValue;
    /** Experimental. True if message can be suppressed, false if not. **/
    private boolean mCanSuppress;
    /** Experimental. True if message persisted and managed by user, false if not. **/
    private boolean mPersist;
    /**
     * A missing key gives null type, value and message, 0 timestamps and false flags.
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        super.fromJSONObject(json);
        if (json.keys() != null) {
            this.mType = json.has("type") ? json.optString("type") : null;

            this.mCreated = json.has("created") ? json.optLong("created") : 0;

            // Read accepts any nonzero number, whereas can_suppress, response and persist below
            // need exactly 1. optInt gives 0 for non-numeric text such as "true".
            this.mRead = json.has("read") && (json.optString("read") == "1" || json.optInt("read") != 0) ? true : false;

            this.mDateRead = json.has("dateread") ? json.optLong("dateread") : 0;

            this.mValue = json.has("value") ? json.optString("value") : null;

            this.mMessage = json.has("message") ? json.optString("message") : null;

            this.mCanSuppress = json.has("can_suppress") && (json.optString("can_suppress") == "1" || json.optInt("can_suppress") == 1) ? true : false;

            // The question is replaced only when the key is present; otherwise the previous one
            // stays. getJSONObject throws JSONException if the value is not an object.
            if (json.has("question")) {
                mQuestion = new Question();
                mQuestion.fromJSONObject(json.getJSONObject("question"));
            }

            if (json.has("from")) {
            }
            this.mResponse = json.has("response") && (json.optString("response") == "1" || json.optInt("response") == 1) ? true : false;

            this.mPersist = json.has("persist") && (json.optString("persist") == "1" || json.optInt("persist") == 1) ? true : false;
        }
    }

    @Override
    protected void clearObject() {
        super.clearObject();
        mType = null;
        mCreated = 0;
        mRead = false;
        mDateRead = 0;
        mQuestion = null;
        mResponse = false;
        mValue = null;
        mMessage = null;
        mCanSuppress = false;
        mPersist = false;
    }
    /**
     * Message type.
     *      @return Message type.
     */
    public String getType() {
        return this.mType;
    }

    /**
     * Message creation time.
     *      @return Message creation time.
     */
    public long getCreated() {
        return this.mCreated;
    }
    /**
     * Experimental. True if message read, false if not.
     *      @return True if message read, false if not.
     */
    public boolean getRead() {
        return this.mRead;
    }
    /**
     * Message text.
     *      @return Message text.
     */
    public String getMessage() {
        return this.mMessage;
    }

    /**
     * Parsed message question.
     *      @return Parsed message question.
     */
    public Question getQuestion() {
        return this.mQuestion;
    }
    /**
     * True if message waiting for response, false if not.
     *      @return True if message waiting for response, false if not.
     */
    public boolean getResponse() {
        return this.mResponse;
    }
    /**
     * Experimental. Message enum value.
     *      @return Message enum value.
     */
    public String getValue() {
        return this.mValue;
    }

    /**
     * Looks up mValue in the question's values map and returns the mapped text. Returns an empty
     * string, never null, when the value, question, map or key is missing.
     */
    public String getDisplayValue() {
        if (mValue != null && mQuestion != null && mQuestion.getValues() != null && mQuestion.getValues().containsKey(mValue)) {
            return mQuestion.getValues().get(mValue);
        } else {
            return "";
        }
    }

    /**
     * Experimental. Time in unix timestamp, when was message read.
     *      @return Time in unix timestamp, when was message read.
     */
    public long getDateRead() {
        return this.mDateRead;
    }

    /**
     * Experimental. True if message can be suppressed, false if not.
     *      @return True if message can be suppressed, false if not.
     */
    public boolean getCanSuppress() {
        return this.mCanSuppress;
    }

    /**
     * Experimental. True if message persisted and managed by user, false if not.
     *      @return True if message persisted and managed by user, false if not.
     */
    public boolean getPersist() {
        return this.mPersist;
    }
}
